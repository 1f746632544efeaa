/*
 * Builds one row per value inside a radio group and keeps a single selection, which a second tap
 * on the checked row clears again. The init block inflates each row and fills its title,
 * description and time text with theme colours. When input is active, it also installs a click
 * handler that updates value, reports it through onValueChanged and then unchecks the other rows
 * by position. Row ids and the buttons list share the same indices, which is what uncheckAllExcept
 * relies on.
 */
package ch.braravex.daysy.dataentry.holders

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import ch.braravex.daysy.R
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.preferences.Preferences

class SingleChoiceGroup<T>(
        private val radioGroup: RadioGroup,
        initialSelection: T?,
        values: Array<T>,
        activeInput: Boolean,
        stringProvider: (T) -> String,
        descriptionProvider: ((T) -> String?)?,
        timeDescriptionProvider: ((T) -> String?)?,
        onValueChanged: (T?) -> Unit
) {

    /**
     * Current selection, or null when nothing is chosen; row clicks and clear change it after
     * construction.
     */
    var value: T? = initialSelection

    /**
     * Radio buttons in row order, so a button's position here equals its row's view id.
     */
    private val buttons = arrayListOf<RadioButton>()

    init {
        // Drops rows left from any earlier group built on the same RadioGroup, so building again
        // does not stack rows.
        radioGroup.removeAllViews()
        var index = 0
        val inflater = LayoutInflater.from(radioGroup.context)
        values.forEach {
            val view = inflater.inflate(R.layout.radio_button, radioGroup, false)
            view.findViewById<TextView>(R.id.title).text = stringProvider(it)
            view.findViewById<TextView>(R.id.title).isEnabled = activeInput
            if (activeInput) {
                view.findViewById<TextView>(R.id.title).setTextColor(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
            }
            else {
                view.findViewById<TextView>(R.id.title).setTextColor(Color.LTGRAY)
            }

            val description = descriptionProvider?.invoke(it)
            if (description != null) {
                view.findViewById<TextView>(R.id.description).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.description).text = description
            }
            else {
                view.findViewById<TextView>(R.id.description).visibility = View.GONE
            }
            view.findViewById<TextView>(R.id.description).setTextColor(Color.parseColor(ThemeColors.dividerColors[Preferences.themeName.get()]))

            val timeDescription = timeDescriptionProvider?.invoke(it)
            if (timeDescription != null) {
                view.findViewById<TextView>(R.id.timeDescription).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.timeDescription).text = timeDescription
            }
            else {
                view.findViewById<TextView>(R.id.timeDescription).visibility = View.GONE
            }
            view.findViewById<TextView>(R.id.timeDescription).setTextColor(Color.parseColor(ThemeColors.dividerColors[Preferences.themeName.get()]))

            val radioButton = view.findViewById<RadioButton>(R.id.radio)

            // A selection not found in values gives indexOf -1, so no row starts checked.
            radioButton.isChecked = index == values.indexOf(initialSelection)
            radioButton.isEnabled = activeInput

            if (activeInput) {
                // The handler reads view.id only when clicked, after it has been set to the row
                // index below, so it names the right row.
                view.setOnClickListener { itemRoot ->
                    val itemRadioButton = itemRoot.findViewById<RadioButton>(R.id.radio)
                    // Tapping the already checked row deselects it and reports null; tapping any
                    // other row selects that row's value.
                    val itemValue: T? = if (itemRadioButton.isChecked) null else it
                    value = itemValue
                    onValueChanged(itemValue)
                    itemRadioButton.isChecked = !itemRadioButton.isChecked
                    uncheckAllExcept(view.id)
                }
            }
            buttons.add(view.findViewById(R.id.radio))
            radioGroup.addView(view, view.layoutParams)

            // Ids are assigned 0, 1, 2 in the order of values, matching positions in buttons;
            // three values give rows with ids 0, 1 and 2.
            view.id = index
            index += 1
        }
    }

    fun uncheckAllExcept(id: Int) {
        buttons.forEach {
            // Compares each button's position with id; any id outside 0 until size, such as -1,
            // unchecks every button.
            if (buttons.indexOf(it) != id) {
                it.isChecked = false
            }
        }
    }

    /**
     * Empties the selection without invoking onValueChanged; passing -1 matches no position, so
     * all buttons end unchecked.
     */
    fun clear() {
        value = null
        uncheckAllExcept(-1)
    }

}
