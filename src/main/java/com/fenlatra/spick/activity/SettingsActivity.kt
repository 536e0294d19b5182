/*
 * Shows the general preferences screen in a fragment and connects its two export preferences to
 * one click listener. A click checks storage read and write permissions. If both are granted, the
 * matching export runs right away; otherwise the missing ones are requested with a code tied to
 * the export kind, and onRequestPermissionsResult maps that code back to the same export. Normal
 * export passes the categories and coordi sets from App to ExportService. Previous export starts
 * PreviousExportService only when a closet.db database file exists.
 */
package com.fenlatra.spick.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.api.AppUtils
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.service.ExportService
import com.fenlatra.spick.service.PreviousExportService

class SettingsActivity : AppCompatActivity() {
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings)
		findViewById<Toolbar>(R.id.toolbar).let {
			setSupportActionBar(it)
			supportActionBar?.also {
				// The title is hidden and the up arrow shown.
				it.setDisplayShowTitleEnabled(false)
				it.setDisplayHomeAsUpEnabled(true)
			}
		}
		// Set after the action bar setup so that this icon replaces the default up arrow.
		findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.app_icon_back)
		supportFragmentManager.beginTransaction().apply {
			replace(R.id.content_layout, SettingsFragment())
			commit()
		}
	}

	override fun onSupportNavigateUp(): Boolean {
		// Up navigation acts like back, and the default handling's result is still returned.
		onBackPressed()
		return super.onSupportNavigateUp()
	}

	class SettingsFragment : PreferenceFragmentCompat() {
		override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
			setPreferencesFromResource(R.xml.prefs_general, rootKey)
			findPreference<Preference>("pref_export").also {
				it?.onPreferenceClickListener = ExportClickListener(ExportType.TYPE_EXPORT_NORMAL, this)
			}
			findPreference<Preference>("pref_previous_version_export").also {
				it?.onPreferenceClickListener = ExportClickListener(ExportType.TYPE_EXPORT_PREVIOUS, this)
			}
		}

		/**
		 * kind must be one of the ExportType values; any other value throws.
		 */
		internal class ExportClickListener(private val kind: Int, private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {
			override fun onPreferenceClick(preference: Preference): Boolean {
				when (kind) {
					ExportType.TYPE_EXPORT_NORMAL, ExportType.TYPE_EXPORT_PREVIOUS -> {
						val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
						// Both permissions must be granted to export at once; if either is
						// missing, the export waits for onRequestPermissionsResult.
						if (permissions.all { ContextCompat.checkSelfPermission(fragment.requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
							when (kind) {
								ExportType.TYPE_EXPORT_NORMAL -> fragment.exportData()
								ExportType.TYPE_EXPORT_PREVIOUS -> fragment.exportPreviousData()
							}
						} else {
							// Only the missing permissions are requested: with read granted and
							// write denied, only WRITE_EXTERNAL_STORAGE is asked for.
							val permissionsToRequest = permissions
									.filter { ContextCompat.checkSelfPermission(fragment.requireContext(), it) != PackageManager.PERMISSION_GRANTED }
									.toTypedArray()
							if (permissionsToRequest.isNotEmpty()) {
								// The kind is mapped to a request code (NORMAL 0 becomes 1,
								// PREVIOUS 1 becomes 2) so the result callback can tell which
								// export to run.
								fragment.requestPermissions(permissionsToRequest,
										if (kind == ExportType.TYPE_EXPORT_NORMAL) {
											PermissionRequestType.TYPE_REQ_EXPORT_NORMAL
										} else {
											PermissionRequestType.TYPE_REQ_EXPORT_PREVIOUS
										})
							}
						}
					}
					else -> throw NullPointerException()
				}
				// Returning true marks the click as handled.
				return true
			}
		}

		fun exportData() {
			// The map's values are copied into an ArrayList because putParcelableArrayListExtra
			// takes that type.
			val coordis = ArrayList(App.getInstance().coordiSets.values)
			requireContext().also {
				it.startService(Intent(requireContext(), ExportService::class.java).apply {
					putParcelableArrayListExtra("categorys", App.getInstance().categories)
					putParcelableArrayListExtra("coordis", coordis)
				})
				AppUtils.showToast(it, R.string.start_export)
			}
		}

		fun exportPreviousData() {
			// With no closet.db database there is nothing to export, so only a toast is shown.
			if (requireContext().getDatabasePath("closet.db").exists()) {
				requireContext().startService(Intent(requireContext(), PreviousExportService::class.java))
			} else {
				AppUtils.showToast(requireContext(), R.string.no_export)
			}
		}

		override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
			when (requestCode) {
				PermissionRequestType.TYPE_REQ_EXPORT_NORMAL, PermissionRequestType.TYPE_REQ_EXPORT_PREVIOUS -> {
					// An empty grantResults array also passes this check, so the export runs.
					if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
						when (requestCode) {
							PermissionRequestType.TYPE_REQ_EXPORT_NORMAL -> exportData()
							PermissionRequestType.TYPE_REQ_EXPORT_PREVIOUS -> exportPreviousData()
						}
					} else {
						// If the system would still show a rationale for any permission, only the
						// explanation is shown; otherwise, as after a permanent denial, a hint
						// about app settings is added.
						if (permissions.any { shouldShowRequestPermissionRationale(it) }) {
							AppUtils.showToast(requireContext(), R.string.permission_export)
						} else {
							AppUtils.showToast(requireContext(), getString(R.string.permission_export) + "\n" + getString(R.string.permission_setting))
						}
					}
				}
				else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
			}
		}

		override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
			super.onViewCreated(view, savedInstanceState)
			// Hide the dividers between preferences
			setDivider(ColorDrawable(Color.TRANSPARENT))
			setDividerHeight(0)
		}

		override fun onDestroyView() {
			super.onDestroyView()
		}

		/**
		 * These are listener kinds, separate from the request codes in PermissionRequestType that
		 * onRequestPermissionsResult matches.
		 */
		class ExportType {
			companion object {
				const val TYPE_EXPORT_NORMAL = 0
				const val TYPE_EXPORT_PREVIOUS = 1
			}
		}

		class PermissionRequestType {
			companion object {
				const val TYPE_REQ_EXPORT_NORMAL = 1
				const val TYPE_REQ_EXPORT_PREVIOUS = 2
			}
		}

		companion object {
			const val DEFAULT_CODE = 0
		}
	}
}
