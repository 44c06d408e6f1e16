/*
 * Lets the user pick quantities of services and parts for one booking, shows a running rupee
 * total, and returns the picks as a JSON array to the calling screen. onCreate reads the booking
 * id, an optional preselected JSON list and a note, wires the views, then starts two independent
 * network loads. Each load fills its list and calls rebuildRows, rebuildFiltered and updateTotal
 * in turn, so the screen is right whichever response arrives last. The two quantity maps are the
 * single record of the selection: the adapter reads them to draw rows and its callbacks write
 * them. The adapter must be built before any load or search runs, because rebuildFiltered notifies
 * it.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.PartDto
import com.taldatix.partner.network.PartsByBookingResponse
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.ServiceRateDto
import com.taldatix.partner.network.ServicesByBookingResponse
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartsSelectionActivity : AppCompatActivity() {

    /**
     * Stays 0 until read from the intent; onCreate finishes the screen before any load if the
     * value is not positive.
     */
    private var bookingId: Int = 0

    private lateinit var rv: RecyclerView
    private lateinit var tvTotal: TextView
    private lateinit var btnConfirm: MaterialButton
    private lateinit var etNote: android.widget.EditText
    private lateinit var etSearch: android.widget.EditText

    /**
     * Both lists are replaced wholesale by their load callbacks and used to find prices and names
     * by id.
     */
    private val parts = mutableListOf<PartDto>()
    private val services = mutableListOf<ServiceRateDto>()

    /**
     * A flat row model lets one RecyclerView show section headers and both kinds of item in a
     * single list.
     */
    private sealed class Row {
        data class Header(val title: String) : Row()
        data class ServiceItem(val service: ServiceRateDto) : Row()
        data class PartItem(val part: PartDto) : Row()
    }

    /**
     * rows holds every loaded item in display order, and filteredRows is the subset the adapter
     * shows. The adapter keeps a reference to filteredRows, so it is cleared and refilled in
     * place, never reassigned.
     */
    private val rows = mutableListOf<Row>()
    private val filteredRows = mutableListOf<Row>()

    /**
     * Id to quantity. The plus and minus handlers remove a key instead of storing zero. Linked
     * maps keep insertion order, so the confirm payload lists items in the order they were first
     * added.
     */
    private val partQtyMap = linkedMapOf<Int, Int>()
    private val serviceQtyMap = linkedMapOf<Int, Int>()

    private lateinit var adapter: CombinedAdapter

    companion object {
        const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"
        /**
         * Input shape matches the confirm output: objects with service_id or part_id and qty.
         */
        const val EXTRA_PRESELECTED_ITEMS_JSON = "EXTRA_PRESELECTED_ITEMS_JSON"
        const val EXTRA_PRE_NOTE = "EXTRA_PRE_NOTE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parts_selection)
        supportActionBar?.hide()

        // The starting padding is captured once so that repeated inset dispatches add the system
        // bar sizes to the same base and do not keep growing.
        val root = findViewById<android.view.View>(R.id.partsRoot)
        val baseTop = root.paddingTop
        val baseBottom = root.paddingBottom
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = baseTop + sys.top, bottom = baseBottom + sys.bottom)
            insets
        }

        bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        if (bookingId <= 0) {
            Toast.makeText(this, "Booking id missing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        // Leaving this way sets no result, so the caller gets the default cancelled result.
        toolbar.setNavigationOnClickListener { finish() }

        rv = findViewById(R.id.rvParts)
        tvTotal = findViewById(R.id.tvTotal)
        btnConfirm = findViewById(R.id.btnConfirm)
        etNote = findViewById(R.id.etNote)
        etSearch = findViewById(R.id.etSearch)

        // Preselect from intent
        val preJson = intent.getStringExtra(EXTRA_PRESELECTED_ITEMS_JSON)
        // Preselection only fills the quantity maps here. Rows and the total appear once a load
        // finishes.
        val preNote = intent.getStringExtra(EXTRA_PRE_NOTE)
        if (!preNote.isNullOrBlank()) etNote.setText(preNote)
        if (!preJson.isNullOrBlank()) applyPreselected(preJson)

        // Each handler changes one map entry, then redraws every row and the total. Minus on a
        // quantity of 1 removes the entry, which turns that row back to its single add button.
        adapter = CombinedAdapter(
            items = filteredRows,
            partQtyMap = partQtyMap,
            serviceQtyMap = serviceQtyMap,
            onAddPart = { partId ->
                partQtyMap[partId] = (partQtyMap[partId] ?: 0) + 1
                adapter.notifyDataSetChanged()
                updateTotal()
            },
            onMinusPart = { partId ->
                val cur = partQtyMap[partId] ?: 0
                if (cur <= 1) partQtyMap.remove(partId) else partQtyMap[partId] = cur - 1
                adapter.notifyDataSetChanged()
                updateTotal()
            },
            onAddService = { serviceId ->
                serviceQtyMap[serviceId] = (serviceQtyMap[serviceId] ?: 0) + 1
                adapter.notifyDataSetChanged()
                updateTotal()
            },
            onMinusService = { serviceId ->
                val cur = serviceQtyMap[serviceId] ?: 0
                if (cur <= 1) serviceQtyMap.remove(serviceId) else serviceQtyMap[serviceId] = cur - 1
                adapter.notifyDataSetChanged()
                updateTotal()
            }
        )

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Filtering runs on every keystroke and only rebuilds filteredRows. Selections in the
            // maps are kept even when their rows are hidden.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                applyFilter(s?.toString())
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        btnConfirm.setOnClickListener {
            // Builds the result from the quantity maps, services first and then parts. The payload
            // is written in the same shape that applyPreselected reads, so it can be passed back
            // in later.
            val arr = JSONArray()

            // Services as billing items
            serviceQtyMap.forEach { (sid, qty) ->
                val svc = services.firstOrNull { it.service_id == sid }
                // Prices arrive as strings and may carry a rupee sign, for example " ₹300 "
                // becomes 300.0. A string that does not parse leaves unit_price out of the object
                // rather than sending zero.
                val price = svc?.amount?.trim()?.replace("₹", "")?.toDoubleOrNull()

                val o = JSONObject()
                o.put("service_id", sid)
                o.put("qty", qty.toDouble())
                // The name is added only when non-blank. For parts below, any non-null name is
                // added.
                if (!svc?.service_name.isNullOrBlank()) o.put("name", svc!!.service_name)
                if (price != null) o.put("unit_price", price)
                arr.put(o)
            }

            partQtyMap.forEach { (pid, qty) ->
                val p = parts.firstOrNull { it.id == pid }
                // A part that is selected but missing from the loaded list, such as a preselected
                // id the server no longer returns, is still sent, with only part_id and qty.
                val price = p?.price?.trim()?.replace("₹", "")?.toDoubleOrNull()
                val labour = p?.labour_charge?.trim()?.replace("₹", "")?.toDoubleOrNull()

                val o = JSONObject()
                o.put("part_id", pid)
                o.put("qty", qty.toDouble())
                p?.name?.let { o.put("name", it) }
                if (price != null) o.put("unit_price", price)
                if (labour != null) o.put("labour_charge", labour)
                arr.put(o)
            }

            val res = Intent()
            res.putExtra("EXTRA_SELECTED_ITEMS_JSON", arr.toString())
            res.putExtra("EXTRA_NOTE", etNote.text?.toString())
            setResult(RESULT_OK, res)
            finish()
        }

        // Both requests start together. Neither depends on the other, and each rebuild uses
        // whatever the other list holds at that moment.
        loadServices()
        loadParts()
    }

    private fun applyFilter(query: String?) {
        rebuildFiltered(query)
    }

    /**
     * Replaces any existing selection. A quantity of zero or below is skipped, and an entry with
     * both ids counts as a service. Quantities are cut to whole numbers, so 2.7 becomes 2.
     * Malformed JSON is ignored, and entries read before the error are kept.
     */
    private fun applyPreselected(json: String) {
        try {
            val arr = JSONArray(json)
            partQtyMap.clear()
            serviceQtyMap.clear()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val pid = o.optInt("part_id", 0)
                val sid = o.optInt("service_id", 0)
                val qty = o.optDouble("qty", 0.0)
                if (qty <= 0.0) continue
                if (sid > 0) serviceQtyMap[sid] = qty.toInt()
                else if (pid > 0) partQtyMap[pid] = qty.toInt()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * A missing token falls back to an empty token after the Bearer prefix.
     */
    private fun bearer(): String {
        val token = SessionManager(this).getToken() ?: ""
        return "Bearer $token"
    }

    private fun loadParts() {
        val call = RetrofitClient.api.getPartsByBooking(bearer(), bookingId)
        call.enqueue(object : Callback<PartsByBookingResponse> {
            override fun onResponse(call: Call<PartsByBookingResponse>, response: Response<PartsByBookingResponse>) {
                val body = response.body()
                // Failures keep the previous parts list and show the server message when there is
                // one.
                if (!response.isSuccessful || body == null || !body.success) {
                    Toast.makeText(this@PartsSelectionActivity, body?.message ?: "Unable to load parts", Toast.LENGTH_SHORT).show()
                    return
                }
                parts.clear()
                parts.addAll(body.parts ?: emptyList())
                rebuildRows()
                // Reapplies the current search text so that new rows respect an active filter.
                rebuildFiltered(etSearch.text?.toString())
                updateTotal()
            }

            override fun onFailure(call: Call<PartsByBookingResponse>, t: Throwable) {
                Toast.makeText(this@PartsSelectionActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadServices() {
        val call = RetrofitClient.api.getServicesByBooking(bearer(), bookingId)
        call.enqueue(object : Callback<ServicesByBookingResponse> {
            override fun onResponse(call: Call<ServicesByBookingResponse>, response: Response<ServicesByBookingResponse>) {
                val body = response.body()
                // Service load failures are silent, and the parts section still shows on its own.
                if (!response.isSuccessful || body == null || !body.success) return

                val incoming = body.services ?: emptyList()

                // Only show services for the booking's category
                val name = body.category_name?.trim() ?: ""
                // Each service's category name is matched to the booking's, trimmed and ignoring
                // case. A blank booking category keeps every returned service.
                val scoped = if (name.isNotBlank()) incoming.filter { (it.category_name ?: "").trim().equals(name, ignoreCase = true) }
                else incoming

                services.clear()
                services.addAll(scoped)

                rebuildRows()
                rebuildFiltered(etSearch.text?.toString())
                updateTotal()
            }

            override fun onFailure(call: Call<ServicesByBookingResponse>, t: Throwable) {}
        })
    }

    /**
     * A section and its header are left out when its list is empty. Services always come before
     * parts.
     */
    private fun rebuildRows() {
        rows.clear()
        if (services.isNotEmpty()) {
            rows.add(Row.Header("Services"))
            services.forEach { rows.add(Row.ServiceItem(it)) }
        }
        if (parts.isNotEmpty()) {
            rows.add(Row.Header("Parts"))
            parts.forEach { rows.add(Row.PartItem(it)) }
        }
    }

    /**
     * A query is trimmed and matched case-insensitively as a substring of the item name, so " Oil
     * " matches "Engine oil". Items keep their loaded order, and each header is added only if its
     * section has at least one match.
     */
    private fun rebuildFiltered(query: String?) {
        val q = query?.trim().orEmpty()
        filteredRows.clear()

        if (q.isBlank()) {
            filteredRows.addAll(rows)
            adapter.notifyDataSetChanged()
            return
        }

        // Locale.ROOT keeps lowercasing the same on every device language.
        val needle = q.lowercase(Locale.ROOT)

        // Filter services
        val svc = rows.filterIsInstance<Row.ServiceItem>().filter {
            (it.service.service_name ?: "").lowercase(Locale.ROOT).contains(needle)
        }
        if (svc.isNotEmpty()) {
            filteredRows.add(Row.Header("Services"))
            filteredRows.addAll(svc)
        }

        // Filter parts
        val prt = rows.filterIsInstance<Row.PartItem>().filter {
            (it.part.name ?: "").lowercase(Locale.ROOT).contains(needle)
        }
        if (prt.isNotEmpty()) {
            filteredRows.add(Row.Header("Parts"))
            filteredRows.addAll(prt)
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Recomputes from scratch on each change. A part costs price plus labour times quantity, and a
     * service costs amount times quantity. For example, a part at "₹200" with labour "50" and qty
     * 2 gives 500, a service at "300" with qty 1 gives 300, and the total shows ₹800. Prices that
     * do not parse count as 0.
     */
    private fun updateTotal() {
        // Services subtotal
        var sSum = 0.0
        serviceQtyMap.forEach { (sid, qty) ->
            val amt = services.firstOrNull { it.service_id == sid }?.amount?.trim()?.replace("₹", "")?.toDoubleOrNull() ?: 0.0
            sSum += amt * qty
        }

        // Parts subtotal
        var pSum = 0.0
        partQtyMap.forEach { (pid, qty) ->
            val p = parts.firstOrNull { it.id == pid }
            val price = p?.price?.trim()?.replace("₹", "")?.toDoubleOrNull() ?: 0.0
            val labour = p?.labour_charge?.trim()?.replace("₹", "")?.toDoubleOrNull() ?: 0.0
            pSum += (price + labour) * qty
        }

        val sum = sSum + pSum
        // %.0f rounds to whole rupees, so 1499.6 shows as ₹1500.
        tvTotal.text = "₹${String.format("%.0f", sum)}"
        // Confirm is dimmed and disabled while nothing is selected.
        val hasAny = serviceQtyMap.isNotEmpty() || partQtyMap.isNotEmpty()
        btnConfirm.isEnabled = hasAny
        btnConfirm.alpha = if (hasAny) 1f else 0.4f
    }

    // ---- RecyclerView Adapter
    private class CombinedAdapter(
        private val items: List<Row>,
        private val partQtyMap: Map<Int, Int>,
        private val serviceQtyMap: Map<Int, Int>,
        private val onAddPart: (Int) -> Unit,
        private val onMinusPart: (Int) -> Unit,
        private val onAddService: (Int) -> Unit,
        private val onMinusService: (Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val VT_HEADER = 1
            private const val VT_SERVICE = 2
            private const val VT_PART = 3
        }

        /**
         * The view type follows the row subtype, and onBindViewHolder casts the holder by that
         * same subtype.
         */
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is Row.Header -> VT_HEADER
            is Row.ServiceItem -> VT_SERVICE
            is Row.PartItem -> VT_PART
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return when (viewType) {
                VT_HEADER -> HeaderVH(inf.inflate(R.layout.item_section_header, parent, false))
                VT_SERVICE -> ItemVH(inf.inflate(R.layout.item_service_add, parent, false))
                else -> ItemVH(inf.inflate(R.layout.item_part_add, parent, false))
            }
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = items[position]) {
                is Row.Header -> {
                    (holder as HeaderVH).tvTitle.text = row.title
                }

                is Row.ServiceItem -> {
                    val h = holder as ItemVH
                    val s = row.service
                    // A missing id becomes 0, and all three buttons then do nothing for that row.
                    val sid = s.service_id ?: 0
                    h.tvName.text = s.service_name ?: ""
                    val amt = s.amount?.trim()?.replace("₹", "")?.toDoubleOrNull() ?: 0.0
                    h.tvPrice.text = "₹${String.format("%.0f", amt)}"

                    val qty = serviceQtyMap[sid] ?: 0
                    // A row with a quantity shows the minus, count and plus controls. A row
                    // without one shows only the add button. The "1" text is set only while the
                    // counter is hidden.
                    val open = qty > 0
                    h.btnAdd.visibility = if (open) android.view.View.GONE else android.view.View.VISIBLE
                    h.qtyContainer.visibility = if (open) android.view.View.VISIBLE else android.view.View.GONE
                    h.tvQty.text = if (qty > 0) qty.toString() else "1"

                    // Listeners are set again on each bind because holders are reused across rows.
                    h.btnAdd.setOnClickListener { if (sid > 0) onAddService(sid) }
                    h.btnPlus.setOnClickListener { if (sid > 0) onAddService(sid) }
                    h.btnMinus.setOnClickListener { if (sid > 0) onMinusService(sid) }
                }

                is Row.PartItem -> {
                    val h = holder as ItemVH
                    val p = row.part
                    val pid = p.id ?: 0
                    h.tvName.text = p.name ?: ""

                    val pr = p.price ?: "0"
                    // A price already starting with the rupee sign is shown as is, otherwise the
                    // sign is added. For example "450" shows as ₹450. A missing price shows ₹0.
                    h.tvPrice.text = if (pr.trim().startsWith("₹")) pr.trim() else "₹${pr.trim()}"

                    val qty = partQtyMap[pid] ?: 0
                    val open = qty > 0
                    h.btnAdd.visibility = if (open) android.view.View.GONE else android.view.View.VISIBLE
                    h.qtyContainer.visibility = if (open) android.view.View.VISIBLE else android.view.View.GONE
                    h.tvQty.text = if (qty > 0) qty.toString() else "1"

                    h.btnAdd.setOnClickListener { if (pid > 0) onAddPart(pid) }
                    h.btnPlus.setOnClickListener { if (pid > 0) onAddPart(pid) }
                    h.btnMinus.setOnClickListener { if (pid > 0) onMinusPart(pid) }
                }
            }
        }

        class HeaderVH(v: android.view.View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
        }

        /**
         * One holder serves both service and part rows, so both item layouts must contain every id
         * found here.
         */
        class ItemVH(v: android.view.View) : RecyclerView.ViewHolder(v) {
            val tvName: TextView = v.findViewById(R.id.tvName)
            val tvPrice: TextView = v.findViewById(R.id.tvPrice)
            val btnAdd: MaterialButton = v.findViewById(R.id.btnAdd)
            val qtyContainer: android.view.View = v.findViewById(R.id.qtyContainer)
            val btnMinus: MaterialButton = v.findViewById(R.id.btnMinus)
            val btnPlus: MaterialButton = v.findViewById(R.id.btnPlus)
            val tvQty: TextView = v.findViewById(R.id.tvQty)
        }
    }
}
