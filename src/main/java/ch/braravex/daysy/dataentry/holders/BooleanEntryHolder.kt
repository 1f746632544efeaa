/*
 * Binds a PlainEntry page as a yes/no radio pair. It fills the title, labels and info text from
 * the entry and checks the button that matches the entry's selected flag. Later user choices go
 * back through the entry's onValueChanged callback as true for yes and false for no.
 */
package ch.braravex.daysy.dataentry.holders

import android.graphics.Color
import android.view.View
import ch.braravex.daysy.R
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.dataentry.entries.EntryItem
import ch.braravex.daysy.dataentry.entries.PlainEntry
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.util.setAllEnabled
import kotlinx.android.synthetic.main.entry_page_boolean.view.*

class BooleanEntryHolder(private val view: View) : EntryViewHolder(view) {

    override fun bind(entry: EntryItem) {
        val model = entry as PlainEntry
        view.title.text = model.title
        view.title.setTextColor(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
        view.yes.text = Translations.translate("yes")
        view.no.text = Translations.translate("no")

        val selectedId = if (model.selected) R.id.yes else R.id.no

        val radioGroup = view.radioGroup
        // The old listener is removed before check(), so that setting the selection on a rebound
        // holder is not reported as a user change to this or an earlier entry.
        radioGroup.setOnCheckedChangeListener(null)
        radioGroup.check(selectedId)
        radioGroup.setAllEnabled(model.enabled)
        view.infoText.text = model.placeholder

        radioGroup.setOnCheckedChangeListener { _, id -> model.onValueChanged?.invoke(id == R.id.yes) }
    }

}
