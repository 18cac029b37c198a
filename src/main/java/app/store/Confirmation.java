/*
 * Plain value holder for one row of the confirmation table, filled column for column by
 * ConfirmationTable.loadHistory and findByMsgId; the constructor leaves reserved at zero.
 */
package app.store;

public class Confirmation {
  public long msgId;
  public String title;
  public int type;
  public int startTime;
  public int sentTime;
  public String formHtml;
  public int calendarDay;
  public int reserved;
  
  public Confirmation(long msgId_, String title_, int type_, int startTime_, int sentTime_, String formHtml_, int calendarDay_) {
    msgId = msgId_;
    title = title_;
    type = type_;
    startTime = startTime_;
    sentTime = sentTime_;
    formHtml = formHtml_;
    calendarDay = calendarDay_;
  }
}
