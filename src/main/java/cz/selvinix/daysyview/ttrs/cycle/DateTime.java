package cz.selvinix.daysyview.ttrs.cycle;

/**
 * A date and time read from the device's registers, one field at a time.
 */
public class DateTime {

  /**
   * Mutable and unchecked: each field holds whatever was read or set.
   */
  public int day;
  public int month;
  public int year;
  public int hour;
  public int minute;
  public int second;

  public DateTime(int day, int month, int year, int hour, int minute, int second) {
    this.day = day;
    this.month = month;
    this.year = year;
    this.hour = hour;
    this.minute = minute;
    this.second = second;
  }
}
