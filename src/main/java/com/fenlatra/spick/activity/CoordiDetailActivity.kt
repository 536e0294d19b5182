/*
 * Editor subclass that changes only how the items reach the canvas; everything else comes from
 * CoordiEditActivity.
 */
package com.fenlatra.spick.activity

import app.coordi.task.CoordiLoadJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * An existing coordi set in the editor (extras "item" and "mode" = "update"): its outfits are put
 * back on the canvas where they were saved, and the changes are saved as in CoordiEditActivity.
 */
class CoordiDetailActivity : CoordiEditActivity() {
    override fun loadItems() {
        // The job runs on the IO dispatcher in a new scope that is not tied to the activity, so
        // finishing the activity does not cancel it.
        CoroutineScope(Dispatchers.IO).launch { CoordiLoadJob(this@CoordiDetailActivity).run() }
    }
}
