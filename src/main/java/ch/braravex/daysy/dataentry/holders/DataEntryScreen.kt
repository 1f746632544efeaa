/*
 * Hosts the data entry pager for one fertility note. Setting the note or its editability rebuilds
 * the list of entry pages, hands it to the shared EntryAdapter and jumps to the page chosen with
 * selectPosition. When the pager is not yet attached to a window, the rebuild waits for the
 * attach. Setting screenMode stores the theme name in Preferences and restyles the pager, and
 * changing page either focuses the note's text field or hides the keyboard.
 */
package ch.braravex.daysy.dataentry.holders

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import ch.braravex.daysy.common.MeasuringFrameLayout
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.dataentry.entries.DataEntryBuilder
import ch.braravex.daysy.dataentry.entries.NoteEntry
import ch.braravex.daysy.fertility.FertilityEditability
import ch.braravex.daysy.fertility.FertilityNote
import ch.braravex.daysy.preferences.Preferences
import kotlinx.android.synthetic.main.data_entry_screen.view.*
import org.threeten.bp.LocalDate
import timber.log.Timber

class DataEntryScreen(context: Context) : MeasuringFrameLayout(context) {

    /**
     * -1 means no page has been chosen, and scrollToSelected ignores it until selectPosition sets
     * a real index.
     */
    private var selectedPosition = -1

    var fertilityNote: FertilityNote? = null
        set(value) {
            field = value
            if (value != null) {
                // The note takes the screen's selected date, so selectedDate must be set before
                // fertilityNote for the date to be applied.
                selectedDate?.let { value.date = it }
                showEntries(value, fertilityEditableInfo)
            }
        }

    var fertilityEditableInfo: FertilityEditability? = null
        set(value) {
            field = value
            if (value != null) {
                // This rebuilds even while fertilityNote is still null, and passes that null on to
                // the builder.
                showEntries(fertilityNote, value)
            }
        }

    var selectedDate: LocalDate? = null

    private val adapter = EntryAdapter()

    var screenMode = "light"
        set(value) {
            field = value
            // The theme is saved before the colours are applied, because the holders read
            // Preferences.themeName when they are bound.
            Preferences.themeName.set(value)
            applyScreenColors()
        }

    fun selectPosition(position: Int) {
        selectedPosition = position
        scrollToSelected()
    }

    init {
        View.inflate(context, R.layout.data_entry_screen, this)
        setupViewPager()
    }

    private fun setupViewPager() {
        // Keeps one page on each side bound, so the neighbouring pages exist to be drawn beside
        // the current one by the carousel transform.
        viewPager.offscreenPageLimit = 1
        viewPager.setPageTransformer(CarouselPageTransformer(context, viewPager))
        viewPager.adapter = adapter
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Timber.d("ViewPager.onPageSelected: $position")
                val entry = adapter.entries?.getOrNull(position)
                if (entry is NoteEntry) {
                    // Focus the text field of the note page
                    viewPager.findViewById<EditText>(R.id.editText)?.requestFocus()
                } else {
                    hideKeyboard(viewPager)
                }
            }
        })
    }

    private fun showEntries(note: FertilityNote?, editableInfo: FertilityEditability?) {
        val entries = DataEntryBuilder().buildEntries(note, editableInfo)
        // While the pager is detached, the update is deferred to its next attach, and the listener
        // removes itself so it runs only once. Each call made while detached adds its own
        // listener, and each listener later applies its own list in turn.
        if (ViewCompat.isAttachedToWindow(viewPager)) {
            adapter.entries = entries
            adapter.notifyDataSetChanged()
            scrollToSelected()
        } else {
            viewPager.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    viewPager.removeOnAttachStateChangeListener(this)
                    adapter.entries = entries
                    adapter.notifyDataSetChanged()
                    scrollToSelected()
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
    }

    private fun applyScreenColors() {
        pagerContainer.setBackgroundColor(Color.parseColor(ThemeColors.backgroundColors[screenMode]))
        viewPager.setBackgroundColor(Color.parseColor(ThemeColors.backgroundColors[screenMode]))
        // Holders read their colours when they are bound, so a full refresh restyles them.
        adapter.notifyDataSetChanged()
    }

    private fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun scrollToSelected() {
        val itemCount = adapter.itemCount
        // Positions outside the current list are ignored but kept. With 5 entries,
        // selectPosition(5) does nothing, and a later showEntries with a longer list scrolls
        // there.
        if (selectedPosition >= 0 && itemCount > selectedPosition) {
            // Passing false jumps straight to the page without the smooth scroll animation.
            viewPager.setCurrentItem(selectedPosition, false)
        }
    }

}
