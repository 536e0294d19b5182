package app.main.common.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holds a section title row (item_title); the adapter sets its text. */
class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view)
