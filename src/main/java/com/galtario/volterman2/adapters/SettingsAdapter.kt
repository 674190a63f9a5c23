/*
 * Renders a settings list as a RecyclerView with four row kinds, each with its own layout and
 * holder. getItemViewType maps every ItemId to a ViewType ordinal, and onCreateViewHolder inflates
 * from that ordinal. onBindViewHolder then casts both the holder and the list item to the matching
 * pair, so each item's subclass must agree with the view type its ItemId maps to. Each holder
 * subscribes to throttled row clicks in bind and disposes that subscription when the row is
 * recycled. Toggle rows also report switch flips through toggleListener.
 */
package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding3.view.clicks
import com.galtario.volterman2.R
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.VoltermanUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * Row clicks of every kind go to the same clickListener; only WithToggle rows use toggleListener.
 */
class SettingsAdapter(
    private var settingsItems: List<SettingsType>, private val context: Context,
    private val clickListener: (SettingsType) -> Unit, private val toggleListener: (isChecked: Boolean, model: WithToggle) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The ordinal of each constant is the int view type passed between getItemViewType,
     * onCreateViewHolder and onBindViewHolder: Header 0, WithRightText 1, WithoutRightText 2,
     * WithToggle 3.
     */
    enum class ViewType {
        Header, WithRightText, WithoutRightText, WithToggle
    }

    /**
     * name and icon are resource ids, since holders pass them to setText and setImageResource.
     */
    open class SettingsType(val itemId: ItemId, val name: Int, val icon: Int, val mode: String)
    class Header(itemId: ItemId, name: Int, icon: Int, mode: String) :
        SettingsType(itemId, name, icon, mode)

    class WithRightText(
        itemId: ItemId,
        name: Int,
        icon: Int,
        mode: String,
        val rightText: String
    ) : SettingsType(itemId, name, icon, mode)

    /**
     * isFirmwareUpdate is consulted only when this row is bound at position 6.
     */
    class WithoutRightText(
        itemId: ItemId,
        name: Int,
        icon: Int,
        mode: String,
        val isFirmwareUpdate: Boolean = false
    ) : SettingsType(itemId, name, icon, mode)

    /**
     * isEnabled is applied to the switch only when itemId is Security.
     */
    class WithToggle(
        itemId: ItemId,
        name: Int,
        icon: Int,
        mode: String,
        var isChecked: Boolean,
        var isEnabled: Boolean
    ) : SettingsType(itemId, name, icon, mode)

    /**
     * These ids, not the model subclass, decide the row layout. DistanceMeasurement has no branch
     * in getItemViewType, so it takes the else branch and gets a toggle row.
     */
    enum class ItemId {
        Header,
        HistoryLog,
        ManageDevices,
        DistanceMeasurement,
        Currency,
        ChangeAppPassword,
        Notifications,
        FirmwareUpdate,
        Security,
        FAQ,
        Mode,
        PrivacyPolicy,
        ContactUs,
        LogOut
    }

    /**
     * The inflater comes from the adapter's context rather than the parent's. Inflating with
     * attachToRoot false lets RecyclerView add the view itself. Any view type outside the four
     * ordinals falls back to the row without right text.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return when {
            viewType == ViewType.Header.ordinal -> {
                val itemView =
                    layoutInflater.inflate(R.layout.item_settings_header, parent, false)
                ViewHolderHeader(context, itemView)
            }
            viewType == ViewType.WithoutRightText.ordinal -> {
                ViewHolderWithoutRightText(
                    context,
                    layoutInflater.inflate(R.layout.item_settings_without_text, parent, false)
                )
            }
            viewType == ViewType.WithRightText.ordinal -> {
                ViewHolderWithRightText(
                    context,
                    layoutInflater.inflate(R.layout.item_settings_with_text, parent, false)
                )
            }
            viewType == ViewType.WithToggle.ordinal -> {
                ViewHolderWithToggle(
                    context,
                    layoutInflater.inflate(R.layout.item_settings_with_toggle, parent, false)
                )
            }
            else -> {
                ViewHolderWithoutRightText(
                    context,
                    layoutInflater.inflate(R.layout.item_settings_without_text, parent, false)
                )
            }
        }
    }

    /**
     * The view type is recomputed from the position and must match the one that created this
     * holder. Otherwise the holder cast throws ClassCastException, and so does the item cast if
     * the item's subclass differs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)
        when {
            (itemViewType == ViewType.Header.ordinal) -> {
                holder as ViewHolderHeader
                // clickListener takes SettingsType, so it is accepted where a (Header) -> Unit is
                // expected.
                holder.bind(settingsItems[position] as Header, clickListener)
            }
            (itemViewType == ViewType.WithRightText.ordinal) -> {
                holder as ViewHolderWithRightText
                holder.bind(
                    settingsItems[position] as WithRightText,
                    position,
                    clickListener
                )
            }
            (itemViewType == ViewType.WithoutRightText.ordinal) -> {
                holder as ViewHolderWithoutRightText
                holder.bind(
                    settingsItems[position] as WithoutRightText,
                    position,
                    clickListener
                )
            }
            (itemViewType == ViewType.WithToggle.ordinal) -> {
                holder as ViewHolderWithToggle
                holder.bind(
                    settingsItems[position] as WithToggle,
                    clickListener,
                    toggleListener
                )
            }
        }
    }

    /**
     * Every holder built in onCreateViewHolder extends DeattachViewHolder, so this cast holds.
     * Disposing here ends the click subscription once the row goes to the pool; the next bind
     * subscribes again. A row only detached into the view cache comes back without a bind, so it
     * keeps its subscription.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as DeattachViewHolder).onDeattach()
    }

    override fun getItemCount(): Int {
        return settingsItems.size
    }

    /**
     * For example, Currency gives WithRightText.ordinal = 1, and DistanceMeasurement reaches the
     * else branch and gives WithToggle.ordinal = 3.
     */
    override fun getItemViewType(position: Int): Int {
        val itemId = settingsItems[position].itemId
        return when (itemId) {
            ItemId.Header -> ViewType.Header.ordinal
            ItemId.ManageDevices -> {
                ViewType.WithRightText.ordinal
            }
            ItemId.Currency -> {
                ViewType.WithRightText.ordinal
            }
            ItemId.Security -> {
                ViewType.WithToggle.ordinal
            }
            ItemId.Mode -> ViewType.WithRightText.ordinal
            ItemId.HistoryLog -> ViewType.WithoutRightText.ordinal
            ItemId.ChangeAppPassword -> ViewType.WithoutRightText.ordinal
            ItemId.Notifications -> ViewType.WithoutRightText.ordinal
            ItemId.FirmwareUpdate -> ViewType.WithoutRightText.ordinal
            ItemId.FAQ -> ViewType.WithoutRightText.ordinal
            ItemId.PrivacyPolicy -> ViewType.WithoutRightText.ordinal
            ItemId.ContactUs -> ViewType.WithoutRightText.ordinal
            ItemId.LogOut -> ViewType.WithoutRightText.ordinal
            else -> ViewType.WithToggle.ordinal
        }
    }

    /**
     * Holders must release their click subscriptions in onDeattach, which runs when the row is
     * recycled.
     */
    abstract class DeattachViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun onDeattach()
    }

    class ViewHolderHeader(val context: Context, itemView: View) : DeattachViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name_header)
        private val icon: ImageView = itemView.findViewById(R.id.icon_header)
        private var disposable: Disposable? = null
        fun bind(
            item: Header,
            clickListener: (Header) -> Unit
        ) {
            name.setText(item.name)
            icon.setImageResource(item.icon)
            // The icon is tinted from the theme attribute homeIconColor, so header icons follow
            // the current theme.
            icon.setColorFilter(AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, context))
            // throttleFirst passes the first click and drops any more within the next 2000 ms.
            // Clicks at 0, 500 and 2100 ms deliver the ones at 0 and 2100. Results are observed on
            // the main thread before clickListener runs.
            disposable = itemView.clicks().throttleFirst(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    clickListener(item)
                }
        }

        override fun onDeattach() {
            // The disposable is null if the holder was never bound, hence the safe call.
            disposable?.dispose()
        }
    }

    class ViewHolderWithRightText(val context: Context, itemView: View) :
        DeattachViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name_with_text)
        private val icon: ImageView = itemView.findViewById(R.id.icon_with_text)
        private val rightText: TextView = itemView.findViewById(R.id.rightTextView)
        private val shortView: View = itemView.findViewById(R.id.short_view_with_text)
        private val view: View = itemView.findViewById(R.id.view_with_right_text)
        private var disposable: Disposable? = null

        fun bind(
            item: WithRightText,
            position: Int,
            clickListener: (WithRightText) -> Unit
        ) {
            // Which divider shows depends on the list position, not on the item. At position 9 the
            // full divider shows and the short one is hidden. Both branches set both views, so a
            // holder reused at another position is reset.
            if (position == 9) {
                shortView.visibility = View.INVISIBLE
                view.visibility = View.VISIBLE
            } else {
                shortView.visibility = View.VISIBLE
                view.visibility = View.INVISIBLE
            }
            name.setText(item.name)
            icon.setImageResource(item.icon)
            // rightText is a plain String, unlike name, which is a resource id.
            rightText.text = item.rightText
            disposable = itemView.clicks().throttleFirst(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    clickListener(item)
                }
        }

        override fun onDeattach() {
            disposable?.dispose()
        }
    }

    class ViewHolderWithoutRightText(val context: Context, itemView: View) :
        DeattachViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name_without_text)
        private val icon: ImageView = itemView.findViewById(R.id.icon_without_text)
        private val view: View = itemView.findViewById(R.id.short_view)
        private val textViewBadge: ImageView = itemView.findViewById(R.id.textViewFirmwareUpgradeBadge)
        private var disposable: Disposable? = null
        fun bind(
            item: WithoutRightText,
            position: Int,
            clickListener: (WithoutRightText) -> Unit
        ) {
            // The badge is written only at position 6, showing when isFirmwareUpdate is true. At
            // other positions it keeps whatever the layout or an earlier bind set.
            if (position == 6) {
                textViewBadge.visibility = if (item.isFirmwareUpdate) View.VISIBLE else View.INVISIBLE
            }
            // In light app mode, rows at positions 10, 11 and 12 get the transparent text color.
            // No branch here sets any other color.
            if (VoltermanUtils.getAppMode(context) == AppTheme.Light) {
                if (position == 10 || position == 11 || position == 12) {
                    name.setTextColor(ContextCompat.getColor(context, R.color.light_mode_text_color_transparent))
                }
            }
            // Position 12 hides the short divider with GONE, so it takes no space. No branch here
            // makes it visible again.
            if (position == 12) {
                view.visibility = View.GONE
            }
            name.setText(item.name)
            icon.setImageResource(item.icon)
            disposable = itemView.clicks().throttleFirst(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    clickListener(item)
                }
        }

        override fun onDeattach() {
            disposable?.dispose()
        }
    }

    class ViewHolderWithToggle(val context: Context, itemView: View) :
        DeattachViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name_with_toggle)
        private val icon: ImageView = itemView.findViewById(R.id.icon_with_toggle)
        /**
         * The switch's checked and enabled state come from the bound WithToggle item on every
         * bind.
         */
        private val switch: Switch = itemView.findViewById(R.id.toggle)
        private var disposable: Disposable? = null
        fun bind(
            item: WithToggle,
            clickListener: (WithToggle) -> Unit,
            toggleListener: (isChecked: Boolean, model: WithToggle) -> Unit
        ) {
            name.setText(item.name)
            icon.setImageResource(item.icon)
            // Only the Security row takes its enabled state from the model. Other toggle rows are
            // enabled, as a new switch is, even in a holder a disabled Security row left.
            if (item.itemId == ItemId.Security) {
                switch.isEnabled = item.isEnabled
            } else {
                switch.isEnabled = true
            }
            // The previous bind's listener is removed and the checked state is set before this
            // item's change listener is attached, so setting it reports no item to toggleListener.
            switch.setOnCheckedChangeListener(null)
            switch.isChecked = item.isChecked
            // Clicks on the row itself go to clickListener through the same 2000 ms throttle as
            // the other holders. A flip of the switch goes to the change listener below instead.
            disposable = itemView.clicks().throttleFirst(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    clickListener(item)
                }
            // The listener captures this bind's item and passes the new checked state. The adapter
            // does not write it back to item.isChecked, so a later rebind shows the model's value
            // unless the receiver updates it.
            switch.setOnCheckedChangeListener { _, isChecked ->
                toggleListener(isChecked, item)
            }
        }

        override fun onDeattach() {
            // Only the click subscription is disposed. The switch listener stays attached until
            // the next bind replaces it.
            disposable?.dispose()
        }
    }
}
