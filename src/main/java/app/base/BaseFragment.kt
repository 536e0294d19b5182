/*
 * Tracks whether a fragment is really on screen from three signals: resume and pause, hide and
 * show, and the pager's user-visible hint. Every change goes through setShown, which acts only on
 * a real transition. The first transition to shown runs the first-load hook, later ones run the
 * reload hook, and the visibility callback hears both directions.
 */
package app.base

import androidx.fragment.app.Fragment

/**
 * Base of the list fragments that load when shown: the first time the fragment is shown
 * loadData() runs, each later time reload(); onVisibilityChanged follows every change. Shown means
 * resumed, not hidden and (for pagers that still use it) user-visible.
 */
open class BaseFragment : Fragment() {
    private var shown = false
    /**
     * Never reset, so a fragment that is paused and resumed again gets reload(), not loadData().
     */
    private var loaded = false

    /**
     * By default the first load is the same as a reload; a subclass overrides either one or both.
     */
    open fun loadData() {
        reload()
    }

    open fun reload() {
    }

    open fun onVisibilityChanged(visible: Boolean) {
    }

    open fun clearViewCache() {
    }

    override fun onResume() {
        super.onResume()
        setShown(userVisibleHint && !isHidden)
    }

    override fun onPause() {
        super.onPause()
        setShown(false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hide and show can arrive while paused; only a resumed fragment counts as shown, and
        // onResume checks the state again later.
        if (isResumed) setShown(!hidden && userVisibleHint)
    }

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before resume the hint is only stored; onResume reads it through userVisibleHint.
        if (isResumed) setShown(isVisibleToUser && !isHidden)
    }

    private fun setShown(visible: Boolean) {
        // Drops repeats, for example onResume followed by setUserVisibleHint(true), so each load
        // runs once per transition.
        if (visible == shown) return
        shown = visible
        if (visible) {
            if (!loaded) {
                loaded = true
                loadData()
            } else {
                reload()
            }
        }
        onVisibilityChanged(visible)
    }
}
