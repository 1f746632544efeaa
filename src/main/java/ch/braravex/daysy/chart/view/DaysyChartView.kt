/*
 * Plots one temperature point per DaysyEntity in a Chart, using epoch days as x and a temperature
 * scale chosen from preferences as y, with ChartRenderer doing the drawing. setEntities builds the
 * data set and the scrollable range. An EntitySelector, once assigned, moves the visible range and
 * the selection marker through a listener that setupListeners creates. Each viewport change
 * reports the entity under the marker, and it emits ReloadData when the view drifts two or more
 * months from showingMonth. Every new Chart and ChartRenderer pair must go through setupListeners,
 * which wires them together.
 */
package ch.braravex.daysy.chart.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import ch.braravex.daysy.chart.data.DataLine
import ch.braravex.daysy.chart.data.DataLineSet
import ch.braravex.daysy.chart.data.DataPoint
import ch.braravex.daysy.chart.data.DataSet
import ch.braravex.daysy.chart.viewport.Chart
import ch.braravex.daysy.chart.temperature.TemperatureScale
import ch.braravex.daysy.events.EventEmitter
import ch.braravex.daysy.events.EventType
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.model.EntitySelector
import ch.braravex.daysy.model.HighLowAvgLineData
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.preferences.TemperatureUnit
import ch.braravex.daysy.util.ViewHelper
import ch.braravex.daysy.util.celsiusToFahrenheit
import ch.braravex.daysy.util.dpToPx
import com.kizitonwose.calendarview.utils.yearMonth
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import timber.log.Timber

class DaysyChartView : FrameLayout {
  /**
   * Called on every viewport change with the entity of the data point under the marker, or null
   * when there is no point or its object is not a DaysyEntity.
   */
  var onScrollListener: ((entity: DaysyEntity?) -> Unit)? = null

  /**
   * Days of padding added before the first entity and after the last one when setData sets the max
   * viewport. For example, entities on epoch days 100 to 130 with extraDays 7 give an x range of
   * 93 to 137. Only setData reads it, so a change applies at the next setEntities.
   */
  var extraDays: Long = 0
  /**
   * When false, isDateInData rejects today's date, so selecting today neither moves the selection
   * nor scrolls to it.
   */
  var canSelectToday = true

  private lateinit var chartView: Chart
  private lateinit var chartRenderer: ChartRenderer
  /**
   * Null until setEntities runs; isDateInData then reports no date as present. The first and last
   * elements are used as the date bounds.
   */
  private var entities: List<DaysyEntity>? = null
  private lateinit var onSelectedEntityListener: (entity: DaysyEntity?) -> Unit

  var entitySelectionModel: EntitySelector? = null
    set(value) {
      field = value
      // Adds the listener that setupListeners created, so selection changes in this selector move
      // the chart.
      field?.addListener(onSelectedEntityListener)
    }

  var loading = false
    set(value) {
      // Captured before the field is overwritten; true only on a transition from loading to not
      // loading, which is when the icons are animated in.
      val stoppedLoading = !value && field
      field = value
      applyLoadingState(stoppedLoading)
    }

  var renderDataEnabled: Boolean = true
    set(value) {
      field = value
      chartRenderer.setCurveEnabled(field)
      chartView.invalidate()
    }

  var highLowAvgLineData: List<HighLowAvgLineData>? = null
    set(value) {
      field = value
      // Assigning null leaves the lines already drawn in place. rebuildChart reuses the stored
      // value.
      if (value != null) setHighLowAvgLines(value)
    }

  var orientation: Int = Configuration.ORIENTATION_PORTRAIT
    set(value) {
      field = value
      // Re-centres on the selected date, because updateVisibleRange shows a different number of
      // days in each orientation.
      scrollToSelectedDate()
    }

  /**
   * Month whose data is loaded. While null, the viewport listener skips the reload check. The
   * listener updates it whenever it emits ReloadData.
   */
  var showingMonth: YearMonth? = null

  /**
   * Recomputed from the preferences on every read, so a changed unit or wideTemperatureScale is
   * picked up at the next use.
   */
  private val temperatureScale: TemperatureScale
    get() {
      return when (Preferences.temperatureUnit.value) {
        TemperatureUnit.CELSIUS -> if (Preferences.wideTemperatureScale.value) TemperatureScale.celsiusWide else TemperatureScale.celsiusNarrow
        TemperatureUnit.FARENHEIT -> if (Preferences.wideTemperatureScale.value) TemperatureScale.fahrenheitWide else TemperatureScale.fahrenheitNarrow
      }
    }

  constructor(context: Context) : super(context) {
    chartView = Chart(context)
    val temperatureScale = this.temperatureScale
    // The range starts with zero width at x 0 until setData sets bounds from the entity dates.
    chartView.setMaxViewport(0f, temperatureScale.max, 0f, temperatureScale.min)
    chartView.setViewport(0f, temperatureScale.max, 0f, temperatureScale.min)
    chartRenderer = ChartRenderer(chartView, context, temperatureScale)
    addView(chartView)
    setupListeners()
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    chartView = Chart(context)
    val temperatureScale = this.temperatureScale
    chartView.setMaxViewport(0f, temperatureScale.max, 0f, temperatureScale.min)
    chartView.setViewport(0f, temperatureScale.max, 0f, temperatureScale.min)
    chartRenderer = ChartRenderer(chartView, context, temperatureScale)
    addView(chartView)
    setupListeners()
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) :
      super(context, attrs, defStyle) {
    chartView = Chart(context)
    val temperatureScale = this.temperatureScale
    chartView.setMaxViewport(0f, temperatureScale.max, 0f, temperatureScale.min)
    chartView.setViewport(0f, temperatureScale.max, 0f, temperatureScale.min)
    chartRenderer = ChartRenderer(chartView, context, temperatureScale)
    addView(chartView)
    setupListeners()
  }

  /**
   * An empty list makes first() throw in setData. refreshSelection is posted, so it runs later on
   * the view's message queue, after the new data set has been assigned.
   */
  fun setEntities(entities: List<DaysyEntity>, refresh: Boolean) {
    setData(entities)
    if (refresh) post { this.refreshSelection() }
  }

  fun toPixelPoint(x: Float, y: Float): PointF {
    return chartView.mapToPixels(x, y)
  }

  fun scrollToSelectedDate() {
    val selectedDate = entitySelectionModel?.selectedEntity?.date
    if (selectedDate != null) updateVisibleRange(selectedDate)
  }

  private fun setupListeners() {
    chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    chartView.axisMargin.top = dpToPx(48)
    chartView.axisMargin.bottom = dpToPx(24)
    chartView.chartRenderer = chartRenderer
    // The chosen x is truncated to a whole epoch day, e.g. 19000.7 selects day 19000.
    chartView.setDataPointSelectedListener { xPos -> entitySelectionModel?.selectDate(xToDate(xPos)) }
    chartView.setViewportChangeListener { viewport ->
      val dataPoint = chartView.getDataPointAtMarkerPosition()
      onScrollListener?.invoke(dataPoint?.obj as? DaysyEntity)

      if (showingMonth != null) {
        val minDate = xToDate(viewport.left).yearMonth
        val maxDate = xToDate(viewport.right).yearMonth
        // The distances are signed month counts. If showingMonth is M and the left edge falls in
        // M-2, the left distance is 2 and M-2 is reloaded. If both sides reach 2, the left side
        // wins.
        val minMonthsToShowingMonth = ChronoUnit.MONTHS.between(minDate, showingMonth!!)
        val maxMonthsToShowingMonth = ChronoUnit.MONTHS.between(showingMonth!!, maxDate)
        // Reload once the visible range reaches two or more months away from the loaded month
        val monthToUpdate: YearMonth? = when {
          minMonthsToShowingMonth >= 2 -> minDate
          maxMonthsToShowingMonth >= 2 -> maxDate
          else -> null
        }
        if (monthToUpdate != null) {
          Timber.d("onScrolled: reloading data for month ${monthToUpdate} (showingMonth=${showingMonth}, minDate=${minDate}, maxDate=${maxDate})")

          // First day of the target month, formatted as an ISO yyyy-MM-dd string.
          val start = monthToUpdate.atDay(1).format(DateTimeFormatter.ISO_LOCAL_DATE)
          // Updated before emitting, so later viewport changes measure against the new month and
          // don't request it again.
          showingMonth = monthToUpdate
          EventEmitter.emit(EventType.ReloadData, start)
        }
      }
    }
    onSelectedEntityListener = listener@{ entity: DaysyEntity? ->
      if (entity != null) {
        val date = entity.date
        // Dates outside the loaded range, or today when canSelectToday is false, are ignored.
        if (!isDateInData(date)) return@listener
        val x = dateToX(date)

        // An existing selection is only slid to the new x. Without one, the viewport is re-centred
        // first and then the selection is placed.
        if (chartView.hasSelection()) {
          chartView.scrollSelection(x)
        } else {
          updateVisibleRange(date)
          scrollToDateIfVisible(date)
        }
      }
    }
  }

  private fun isDateInData(date: LocalDate): Boolean {
    val firstEntityDate = entities?.first()?.date ?: return false
    val lastEntityDate = entities?.last()?.date ?: return false
    // Both bounds are inclusive.
    return !date.isBefore(firstEntityDate) && !date.isAfter(lastEntityDate) && !(!canSelectToday && date == LocalDate.now())
  }

  private fun setData(entities: List<DaysyEntity>) {
    this.entities = entities
    val points = ArrayList<DataPoint>()
    for (entity in entities) {
      val x = dateToX(entity.date)
      // A missing temperature is plotted at 0.0, which toDisplayTemperature leaves unconverted in
      // either unit.
      val temperature = toDisplayTemperature(entity.fertilityInformation?.temperature ?: 0.0)
      val point = DataPoint(x, temperature.toFloat(), entity)
      val badgeSize = ViewHelper.getChartBadgeSize(context, entity.dayStyle.resolveSize())
      point.icon = ViewHelper.createSizedBadgeDrawable(context, entity.dayStyle, badgeSize)
      points.add(point)
    }
    val dataset = DataSet(points)
    // The scale is re-read from preferences, so a unit change takes effect with the new data.
    chartRenderer.setTemperatureScale(temperatureScale)
    val minDate = entities.first().date
    val maxDate = entities.last().date
    val minX = dateToX(minDate.minusDays(extraDays))
    val maxX = dateToX(maxDate.plusDays(extraDays))
    chartView.setMaxViewport(minX, temperatureScale.max, maxX, temperatureScale.min)
    chartView.data = dataset
  }

  private fun setHighLowAvgLines(data: List<HighLowAvgLineData>) {
    val linesToDraw = ArrayList<DataLine>(data.size)
    for (element in data) {
      val startX = dateToX(element.startDate)
      val temperature = toDisplayTemperature(element.temperature).toFloat()
      val endX = dateToX(element.endDate)
      // Horizontal segment at one temperature, running from the start date to the end date.
      linesToDraw.add(DataLine(startX, temperature, endX, temperature, element))
    }
    chartView.dataLines = DataLineSet(linesToDraw)
  }

  private fun refreshSelection() {
    // With no selection, the view centres on today.
    val selectedDate = this.entitySelectionModel?.selectedEntity?.date ?: LocalDate.now()
    this.updateVisibleRange(selectedDate)
    this.scrollToDateIfVisible(selectedDate)
  }

  private fun scrollToDateIfVisible(date: LocalDate) {
    if (!isDateInData(date)) return
    chartView.scrollSelection(dateToX(date))
  }

  private fun updateVisibleRange(date: LocalDate) {
    val scale = temperatureScale
    val x = dateToX(date)
    Timber.d("updateVisibleRange: $date, $x")
    // Number of days shown around the date: 28 in portrait, 48 otherwise
    val offset = if (orientation == Configuration.ORIENTATION_PORTRAIT) 28 / 2 else 48 / 2
    chartView.setViewport(
      x - offset,
      scale.max,
      x + offset,
      scale.min
    )
    // The marker is placed only after the chart applies the new viewport.
    chartView.doOnViewportApplied { chartView.setMarkerToValue(x) }
  }

  private fun applyLoadingState(stoppedLoading: Boolean) {
    chartRenderer.setLoading(loading)
    chartView.invalidate()
    // Animates only on a change from loading to not loading.
    if (stoppedLoading) chartRenderer.startAnimation()
  }

  // The x axis is measured in epoch days
  private fun dateToX(date: LocalDate) = date.toEpochDay().toFloat()

  /**
   * toLong truncates toward zero, so any fraction of a day is dropped.
   */
  private fun xToDate(x: Float) = LocalDate.ofEpochDay(x.toLong())

  fun toDisplayTemperature(value: Double): Double {
    var t = value
    // A value of 0.0 means no reading and stays 0 in both units. Other values are stored in
    // Celsius and converted only for Fahrenheit.
    if (t != 0.0 && Preferences.temperatureUnit.value == TemperatureUnit.FARENHEIT) t = t.celsiusToFahrenheit()
    return t
  }

  fun invalidateChart() {
    chartView.invalidate()
  }

  /**
   * Builds a fresh chart and renderer from the current preferences. Entity data is not passed to
   * the new chart here; only the stored high/low/avg lines are restored.
   */
  fun rebuildChart() {
    this.removeView(chartView)

    chartView = Chart(context)
    chartView.setMaxViewport(0f, temperatureScale.max, 0f, temperatureScale.min)
    chartView.setViewport(0f, temperatureScale.max, 0f, temperatureScale.min)
    chartRenderer = ChartRenderer(chartView, context, temperatureScale)
    addView(chartView)
    setupListeners()
    this.highLowAvgLineData?.let { setHighLowAvgLines(it) }
  }

}
