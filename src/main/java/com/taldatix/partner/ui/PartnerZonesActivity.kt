/*
 * Lets a signed-in partner pick one service zone and send it to the server. On start it fetches
 * the partner profile to preselect a saved zone. Only after that request finishes, with success or
 * failure, does it fetch the zone list, so the preselection is known before rows are drawn. The
 * adapter keeps its own copy of the selected id, and setSelected keeps it in step with the
 * activity's field. Saving sends a one-element list and closes the screen on success.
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
import com.taldatix.partner.network.UpdateZonesRequest
import com.taldatix.partner.network.ZoneDto
import com.taldatix.partner.network.ZonesResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerZonesActivity : AppCompatActivity() {

  private lateinit var tvStatus: TextView
  private lateinit var rv: RecyclerView
  private lateinit var btnSave: MaterialButton

  private var zones: List<ZoneDto> = emptyList()
  /**
   * Holds a single choice, where null means none. The profile fills it, it is cleared when the
   * zone is missing from the list, and row taps change it.
   */
  private var selectedZoneId: Int? = null
  private lateinit var adapter: ZonesAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_partner_zones)
    supportActionBar?.hide()

    val root = findViewById<View>(R.id.zonesRoot)
    // Captured once so each insets pass adds to the layout's own padding instead of stacking on
    // padding set by an earlier pass.
    val baseTop = root.paddingTop
    val baseBottom = root.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
      val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.setPadding(v.paddingLeft, baseTop + sys.top, v.paddingRight, baseBottom + sys.bottom)
      insets
    }

    findViewById<MaterialToolbar>(R.id.toolbar).apply {
      setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
      setNavigationOnClickListener { finish() }
    }

    tvStatus = findViewById(R.id.tvStatus)
    rv = findViewById(R.id.rvZones)
    btnSave = findViewById(R.id.btnSave)

    // The click lambda updates both the field that Save reads and the adapter's check mark, so the
    // two stay in step.
    adapter = ZonesAdapter(emptyList(), selectedZoneId) { zoneId ->
      selectedZoneId = zoneId
      adapter.setSelected(zoneId)
    }

    rv.layoutManager = LinearLayoutManager(this)
    rv.adapter = adapter

    btnSave.setOnClickListener {
      val z = selectedZoneId
      // Ids of zero or below count as no choice.
      if (z == null || z <= 0) {
        Toast.makeText(this, "Select 1 zone", Toast.LENGTH_SHORT).show()
      } else {
        save(z)
      }
    }

    loadPrefillThenZones()
  }

  /**
   * Builds the Authorization header from the stored session token each time it is called, so both
   * the profile and save requests use the current token.
   */
  private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

  private fun loadPrefillThenZones() {
    val token = SessionManager(this).getToken()
    // Without a token neither request runs, the list stays empty and Save can only show the select
    // toast.
    if (token.isNullOrBlank()) {
      tvStatus.text = "Please login again"
      return
    }

    tvStatus.text = "Loading..."

    // 1) prefill from partner profile (zone_ids)
    RetrofitClient.api.getPartnerProfile(bearer()).enqueue(object : Callback<PartnerGetProfileResponse> {
      override fun onResponse(call: Call<PartnerGetProfileResponse>, response: Response<PartnerGetProfileResponse>) {
        val pre = if (response.isSuccessful && response.body()?.success == true) {
          response.body()?.zone_ids ?: emptyList()
        } else emptyList()

        // Only the first saved id is used, so zone_ids [4, 9] preselects 4. An error response or
        // an empty list leaves it null.
        selectedZoneId = pre.firstOrNull()

        // 2) load zones (public)
        loadZones()
      }

      // A failed profile request does not block the screen; zones still load with nothing
      // selected.
      override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
        selectedZoneId = null
        loadZones()
      }
    })
  }

  private fun loadZones() {
    RetrofitClient.api.getZones().enqueue(object : Callback<ZonesResponse> {
      override fun onResponse(call: Call<ZonesResponse>, response: Response<ZonesResponse>) {
        zones = if (response.isSuccessful && response.body()?.success == true) {
          response.body()?.zones ?: emptyList()
        } else emptyList()

        if (zones.isEmpty()) tvStatus.text = "No zones available"
        else tvStatus.text = "Select your zone"

        // if selected not available anymore, reset
        if (selectedZoneId != null && zones.none { it.id == selectedZoneId }) {
          selectedZoneId = null
        }

        // update and setSelected each call notifyDataSetChanged, so all rows are rebound twice
        // here.
        adapter.update(zones)
        adapter.setSelected(selectedZoneId)
      }

      override fun onFailure(call: Call<ZonesResponse>, t: Throwable) {
        zones = emptyList()
        adapter.update(emptyList())
        tvStatus.text = "Network error"
      }
    })
  }

  private fun save(zoneId: Int) {
    // Disabled until a callback runs so a second tap cannot send another request while this one is
    // pending.
    btnSave.isEnabled = false
    btnSave.text = "Saving..."

    val req = UpdateZonesRequest(zone_ids = listOf(zoneId))

    RetrofitClient.api.updatePartnerZones(bearer(), req).enqueue(object : Callback<BaseResponse> {
      override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        btnSave.isEnabled = true
        btnSave.text = "Save"

        val ok = response.isSuccessful && response.body()?.success == true
        // The server's message is shown when present; otherwise the text depends on ok.
        Toast.makeText(this@PartnerZonesActivity, response.body()?.message ?: if (ok) "Saved" else "Failed", Toast.LENGTH_SHORT).show()
        // On failure the screen stays open so the user can try again.
        if (ok) finish()
      }

      override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        btnSave.isEnabled = true
        btnSave.text = "Save"
        Toast.makeText(this@PartnerZonesActivity, "Network error", Toast.LENGTH_SHORT).show()
      }
    })
  }

  /**
   * Shows every zone as a row, and only the row whose id equals selectedId gets the check mark. It
   * reports taps through onClick and leaves the choice to the activity.
   */
  private class ZonesAdapter(
    private var items: List<ZoneDto>,
    private var selectedId: Int?,
    private val onClick: (Int) -> Unit
  ) : RecyclerView.Adapter<ZonesAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
      val tvTitle: TextView = v.findViewById(R.id.tvTitle)
      val tvSubtitle: TextView = v.findViewById(R.id.tvSubtitle)
      val ivCheck: View = v.findViewById(R.id.ivCheck)
    }

    fun update(newItems: List<ZoneDto>) {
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
      val z = items[position]
      // A null or blank name shows as "Zone".
      holder.tvTitle.text = (z.name ?: "Zone").trim().ifBlank { "Zone" }
      holder.tvSubtitle.text = (z.city ?: "").trim()
      // The subtitle is hidden when the city is null or blank, so the row collapses to its title.
      holder.tvSubtitle.visibility = if (holder.tvSubtitle.text.isNullOrBlank()) View.GONE else View.VISIBLE

      // With no selection it compares against -1, so no row is checked unless a zone has that id.
      val checked = (z.id == (selectedId ?: -1))
      holder.ivCheck.visibility = if (checked) View.VISIBLE else View.GONE

      holder.itemView.setOnClickListener { onClick(z.id) }
    }
  }
}
