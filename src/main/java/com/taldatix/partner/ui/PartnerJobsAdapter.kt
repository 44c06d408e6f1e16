/*
 * Shows partner job records as rows in a RecyclerView and passes row taps and navigate-button taps
 * to the two callbacks given at construction. Each holder looks up its views once and is rebound
 * per position, with "-" shown for any missing field. Callers swap in a whole new list through
 * update, which redraws every row.
 */
package com.taldatix.partner.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.partner.R
import com.taldatix.partner.network.PartnerJobDto

class PartnerJobsAdapter(
    private var items: List<PartnerJobDto>,
    private val onClick: (PartnerJobDto) -> Unit,
    private val onNavigate: (PartnerJobDto) -> Unit
) : RecyclerView.Adapter<PartnerJobsAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvDate: TextView = view.findViewById(R.id.tvJobDate)
        val tvTime: TextView = view.findViewById(R.id.tvJobTime)
        val tvName: TextView = view.findViewById(R.id.tvJobName)
        val tvAddress: TextView = view.findViewById(R.id.tvJobAddress)
        val btnNavigate: ImageView = view.findViewById(R.id.btnJobNavigate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_partner_job, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvDate.text = item.scheduled_date ?: "-"
        holder.tvTime.text = item.scheduled_time ?: "-"
        holder.tvName.text = item.customer_name ?: "-"
        holder.tvAddress.text = item.service_address ?: "-"

        // Status is trimmed and lowercased, so " Completed " hides navigation, while a null status
        // becomes empty and keeps it shown.
        val navigateHidden = item.status
            .orEmpty()
            .trim()
            .lowercase() in listOf("completed", "cancelled", "canceled")
        holder.btnNavigate.visibility = if (navigateHidden) View.GONE else View.VISIBLE
        (holder.btnNavigate.parent as? View)?.visibility =
            if (navigateHidden) View.GONE else View.VISIBLE

        holder.itemView.setOnClickListener { onClick(item) }
        holder.btnNavigate.setOnClickListener {
            // The listener is always attached, so this check stops the callback for finished or
            // cancelled jobs.
            if (!navigateHidden) onNavigate(item)
        }
    }

    fun update(newItems: List<PartnerJobDto>) {
        items = newItems
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }
}
