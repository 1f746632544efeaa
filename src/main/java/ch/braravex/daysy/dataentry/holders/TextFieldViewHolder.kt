/*
 * Binds a note entry to a recycled row, with a themed title and an editable text field whose edits
 * flow back to the entry. The watcher field holds the listener added in the last bind, so the next
 * bind can detach it before loading new text. A fresh watcher tied to the new entry is attached
 * last.
 */
package ch.braravex.daysy.dataentry.holders

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ch.braravex.daysy.R
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.dataentry.entries.EntryItem
import ch.braravex.daysy.dataentry.entries.NoteEntry
import ch.braravex.daysy.preferences.Preferences

class TextFieldViewHolder(private val view: View) : EntryViewHolder(view) {

    private var watcher: TextWatcher? = null

    override fun bind(entry: EntryItem) {
        // Any entry other than a NoteEntry makes this cast throw ClassCastException.
        val model = entry as NoteEntry
        view.findViewById<TextView>(R.id.title).text = model.title
        view.findViewById<TextView>(R.id.title).setTextColor(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))

        val editText = view.findViewById<EditText>(R.id.editText)
        // The previous entry's watcher goes first, so that setting the text reports nothing.
        editText.removeTextChangedListener(watcher)
        editText.hint = model.placeholder
        editText.setText(model.value)
        editText.setTextColor(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
        editText.setHintTextColor(Color.parseColor(ThemeColors.dividerColors[Preferences.themeName.get()]))
        // Captures this bind's model, so edits reach only the entry currently shown in the row.
        watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Called on every change with the whole current text, not just the changed range.
                model.onValueChanged(s?.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        }
        editText.addTextChangedListener(watcher)
    }

}
