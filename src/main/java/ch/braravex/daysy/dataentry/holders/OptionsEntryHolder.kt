/*
 * Binds a ToggleOptionEntry page, where a checkbox switches the option on or off and a radio group
 * beneath it picks one of the option's values. The checkbox and the SingleChoiceGroup both report
 * to the entry's onValueChanged, each with the checked state and the chosen value. Picking a value
 * also checks the box.
 */
package ch.braravex.daysy.dataentry.holders

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.dataentry.entries.EntryItem
import ch.braravex.daysy.dataentry.entries.ToggleOptionEntry
import ch.braravex.daysy.preferences.Preferences
import kotlinx.android.synthetic.main.entry_page_selection_with_options.view.*

class OptionsEntryHolder<T>(private val view: View) : EntryViewHolder(view) {

    private lateinit var radioGroupController: SingleChoiceGroup<T>

    @Suppress("UNCHECKED_CAST")
    override fun bind(entry: EntryItem) {
        val optionsModel = entry as ToggleOptionEntry<T>
        view.title.text = optionsModel.title
        view.title.setTextColor(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
        view.optionsTitle.setTextColor(Color.parseColor(ThemeColors.dividerColors[Preferences.themeName.get()]))

        val radioGroup = view.radioGroup

        val checkbox = view.checkbox
        checkbox.setCheckedNotifying(optionsModel.selected, false)
        checkbox.text = optionsModel.title

        if(optionsModel.enabled) {
            checkbox.setTextColor(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
        } else {
            // A disabled entry gets fixed light grey text instead of the theme's text colour.
            checkbox.setTextColor(Color.LTGRAY)
        }

        checkbox.isEnabled = optionsModel.enabled
        val icon = optionsModel.icon
        if (icon != null) {
            checkbox.setButtonDrawable(ContextCompat.getDrawable(view.context, icon))
        }
        // This listener reads radioGroupController, which is only assigned further down in bind,
        // but it runs on later user clicks, when the controller exists. Unchecking clears the
        // radio choice and reports null as the value.
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                optionsModel.onValueChanged(isChecked, radioGroupController.value)
            } else {
                radioGroupController.clear()
                optionsModel.onValueChanged(isChecked, null)
            }
        }
        val options = optionsModel.options
        view.optionsTitle.text = options.title
        radioGroupController = SingleChoiceGroup(
                radioGroup,
                options.value, options.values, optionsModel.enabled,
                options.stringProvider, null, null
        ) { value ->
            checkbox.setCheckedNotifying(true, false)
            // A chosen value always counts as the option being on, so true is reported together
            // with the value once the box has been checked.
            optionsModel.onValueChanged(true, value)
        }
        view.infoText.text = optionsModel.subtitle
        view.infoText.setTextColor(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
    }
}
