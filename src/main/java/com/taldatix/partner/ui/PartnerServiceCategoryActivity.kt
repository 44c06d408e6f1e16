/*
 * Lets a signed-in partner choose one service category and save every active service in it as the
 * partner's offered services. On start it fetches the partner profile to learn which service ids
 * are already offered, then fetches active services, groups them into categories and preselects
 * the category of an already-offered service. Tapping a row stores the choice in the activity and
 * redraws the adapter's check marks. Save filters the cached services list by the chosen category
 * and sends those ids, so it can only send anything after a services load has succeeded.
 */
package com.taldatix.partner.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.PartnerGetProfileResponse
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.ServiceDto
import com.taldatix.partner.network.ServicesResponse
import com.taldatix.partner.network.UpdateServicesRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerServiceCategoryActivity : AppCompatActivity() {

    private lateinit var tvStatus: TextView
    private lateinit var rv: RecyclerView
    private lateinit var btnSave: MaterialButton
    private lateinit var adapter: CategoryAdapter

    /**
     * Null means no category is chosen yet; set either by a row tap or by the profile-based
     * preselection in loadServices.
     */
    private var selectedCategoryId: Int? = null
    private var selectedCategoryName: String? = null

    /**
     * Cache of the last services load, empty until getActiveServices succeeds and reset to empty
     * on any failure; Save derives the ids it sends from this list.
     */
    private var services: List<ServiceDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_service_category)
        supportActionBar?.hide()

        val root = findViewById<View>(R.id.servicesRoot)
        // Base padding is captured once so each inset dispatch adds system bar heights to the
        // original values instead of stacking on padding already added.
        val baseTop = root.paddingTop
        val baseBottom = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, baseTop + sys.top, v.paddingRight, baseBottom + sys.bottom)
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { finish() }

        tvStatus = findViewById(R.id.tvStatus)
        rv = findViewById(R.id.rvCategories)
        btnSave = findViewById(R.id.btnSave)

        // The click lambda refers to adapter, which is assigned by this very statement; that works
        // because the lambda only runs on a later tap, after the lateinit field is set.
        adapter = CategoryAdapter(items = emptyList(), selectedId = selectedCategoryId) { id, name ->
            selectedCategoryId = id
            selectedCategoryName = name
            adapter.setSelected(id)
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        btnSave.setOnClickListener {
            val cid = selectedCategoryId
            if (cid == null) {
                Toast.makeText(this, "Select 1 category", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // For example, with services in categories 3, 3 and 5 and category 3 chosen, this
            // yields the ids of the two category-3 services.
            val serviceIds = services.filter { it.category_id == cid }.map { it.id }
            if (serviceIds.isEmpty()) {
                Toast.makeText(this, "No services in selected category", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            save(serviceIds)
        }

        loadPrefillThenServices()
    }

    /**
     * Reads the token on every call; a missing token yields "Bearer " followed by nothing.
     */
    private fun bearer(): String {
        return "Bearer ${SessionManager(this).getToken().orEmpty()}"
    }

    /**
     * The profile request runs first so its service ids can drive preselection; a failed or
     * unsuccessful profile call still continues to loadServices with an empty list, so the
     * category list loads regardless.
     */
    private fun loadPrefillThenServices() {
        val token = SessionManager(this).getToken()
        if (token.isNullOrBlank()) {
            tvStatus.text = "Please login again"
            return
        }

        tvStatus.text = "Loading..."

        RetrofitClient.api.getPartnerProfile(bearer()).enqueue(object : Callback<PartnerGetProfileResponse> {
            override fun onResponse(call: Call<PartnerGetProfileResponse>, response: Response<PartnerGetProfileResponse>) {
                val body = response.body()
                // Prefill ids are used only when both the HTTP status and the body's success flag
                // are good.
                val preServiceIds = if (response.isSuccessful && body?.success == true) body.service_ids.orEmpty() else emptyList()
                loadServices(preServiceIds)
            }

            override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
                loadServices(emptyList())
            }
        })
    }

    private fun loadServices(prefillServiceIds: List<Int>) {
        RetrofitClient.api.getActiveServices().enqueue(object : Callback<ServicesResponse> {
            override fun onResponse(call: Call<ServicesResponse>, response: Response<ServicesResponse>) {
                val body = response.body()
                services = if (response.isSuccessful && body?.success == true) body.services.orEmpty() else emptyList()

                // LinkedHashMap keeps categories in the order their first service appears; the
                // first name seen for an id wins, services without a category id are skipped, and
                // a missing name becomes "Category #" plus the id.
                val categories = LinkedHashMap<Int, String>()
                for (s in services) {
                    val cid = s.category_id ?: continue
                    if (!categories.containsKey(cid)) {
                        categories[cid] = s.category_name ?: "Category #${cid}"
                    }
                }

                if (categories.isEmpty()) {
                    tvStatus.text = "No categories available"
                    adapter.update(emptyList())
                    return
                }

                // Preselect the category of the first service the partner already offers
                if (selectedCategoryId == null && prefillServiceIds.isNotEmpty()) {
                    // The search follows the services order, not the prefill order: with prefill
                    // ids [7, 2] and service 2 listed before service 7, service 2's category is
                    // chosen. The null check keeps a choice the user already made.
                    val first = services.firstOrNull { prefillServiceIds.contains(it.id) }
                    if (first != null && first.category_id != null) {
                        selectedCategoryId = first.category_id
                        selectedCategoryName = first.category_name
                    }
                }

                val rows = categories.entries.map { CategoryRow(it.key, it.value) }
                tvStatus.text = "Select service category"
                adapter.update(rows)
                // Selection is reapplied after the rows are replaced so a preselected category
                // shows its check mark.
                adapter.setSelected(selectedCategoryId)
            }

            override fun onFailure(call: Call<ServicesResponse>, t: Throwable) {
                services = emptyList()
                adapter.update(emptyList())
                tvStatus.text = "Network error"
            }
        })
    }

    private fun save(serviceIds: List<Int>) {
        // The button stays disabled while the request is pending, preventing a second submit; both
        // callbacks restore it.
        btnSave.isEnabled = false
        btnSave.text = "Saving..."

        RetrofitClient.api.updatePartnerServices(bearer(), UpdateServicesRequest(service_ids = serviceIds))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    btnSave.isEnabled = true
                    btnSave.text = "Save"
                    val ok = response.isSuccessful && response.body()?.success == true
                    // A server message is shown whenever present, even on failure; otherwise a
                    // fixed text reflects the outcome.
                    val msg = response.body()?.message ?: if (ok) "Saved" else "Failed"
                    Toast.makeText(this@PartnerServiceCategoryActivity, msg, Toast.LENGTH_SHORT).show()
                    // The screen closes only on success, so after a failure the user can retry
                    // with the same selection.
                    if (ok) finish()
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    btnSave.isEnabled = true
                    btnSave.text = "Save"
                    Toast.makeText(this@PartnerServiceCategoryActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private data class CategoryRow(val id: Int, val name: String)

    /**
     * Holds the rows and a single selected id; both update and setSelected rebind the whole list
     * rather than individual rows.
     */
    private class CategoryAdapter(
        private var items: List<CategoryRow>,
        private var selectedId: Int?,
        private val onClick: (Int, String) -> Unit
    ) : RecyclerView.Adapter<CategoryAdapter.VH>() {

        fun update(newItems: List<CategoryRow>) {
            items = newItems
            notifyDataSetChanged()
        }

        fun setSelected(id: Int?) {
            selectedId = id
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_select_row, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = items[position]
            holder.tvTitle.text = row.name
            holder.tvSubtitle.visibility = View.GONE
            // A null selection compares against -1, so with no choice only a row whose id is -1
            // would show the check.
            val checked = row.id == (selectedId ?: -1)
            holder.ivCheck.visibility = if (checked) View.VISIBLE else View.GONE
            // The listener is set on every bind so a recycled view reports the row it currently
            // shows.
            holder.itemView.setOnClickListener { onClick(row.id, row.name) }
        }

        /**
         * Looks up the row's views once per inflated view so binding doesn't repeat findViewById.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvSubtitle: TextView = v.findViewById(R.id.tvSubtitle)
            val ivCheck: View = v.findViewById(R.id.ivCheck)
        }
    }
}
