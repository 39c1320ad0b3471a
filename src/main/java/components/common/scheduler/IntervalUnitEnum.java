package components.common.scheduler;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

/****
 * IntervalUnitEnum enumeration
 *
 *  used in TaskIntervalConfig
     @see components.common.scheduler.TaskIntervalConfig
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum IntervalUnitEnum {
  /** time interval of one minute */
  Minute, /** time interval of one hour  */
  Hour, /** time interval of one day  */
  Day, /** time interval of one week  */
  Week, /** time interval of one month */
  Month;

  /** integer value of enum, by default is the ordinal value */
  private int value = ordinal();

  public int getValue() {
    return value;
  }

  public String getDisplayValue() {
    return ThreadLocalizer.getEnumLocalizer().translate(this);
  }

  public String getName() {
    return name();
  }

  /**
   * Looks up the constant whose value equals the given integer; with the default values 0 maps to
   * Minute and 4 to Month. Any other number returns null, so callers must handle a missing unit.
   */
  public static IntervalUnitEnum get(int intervalValue) {
    for (IntervalUnitEnum iue : IntervalUnitEnum.values()) {
      if (iue.value == intervalValue) {
        return iue;
      }
    }
    return null;
  }
}
