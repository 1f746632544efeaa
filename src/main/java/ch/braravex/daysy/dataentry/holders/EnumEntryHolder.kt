/*
 * Binds a SelectField page by showing its title and an optional footer. It then builds a new
 * SingleChoiceGroup over the page's radio group from the field's value, choices, enabled flag,
 * text providers and change callback.
 */
package ch.braravex.daysy.dataentry.holders

import android.graphics.Color
import android.view.View
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.dataentry.entries.EntryItem
import ch.braravex.daysy.dataentry.entries.SelectField
import ch.braravex.daysy.preferences.Preferences
import kotlinx.android.synthetic.main.entry_page_enum.view.*

class EnumEntryHolder<T>(private val view: View) : EntryViewHolder(view) {

    private lateinit var controller: SingleChoiceGroup<T>

    @Suppress("UNCHECKED_CAST")
    override fun bind(entry: EntryItem) {
        val model = entry as SelectField<T>
        view.title.text = model.title
        view.title.setTextColor(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
        if (model.subtitle != null) {
            view.footerText.text = model.subtitle
        } else {
            // The empty string clears any footer left over from the entry this reused holder
            // showed before.
            view.footerText.text = ""
        }
        controller = SingleChoiceGroup(
                view.radioGroup,
                model.value, model.values, model.enabled,
                model.stringProvider, model.secondaryProvider, model.tertiaryProvider,
                model.onValueChanged
        )
    }

}
