/*
 * Plain holder for one row of the lostformdata table, built by LostFormTable.loadLast. Its boolean
 * fields come from integer columns and are read as true when greater than zero.
 */
package app.store;

public class LostFormRecord {
  public long timestamp;
  public long fieldSetId;
  public String orderStatusCandidate;
  public long orderStatusIdCandidate;
  public boolean orderPurgeCandidate;
  public long orderIdCandidate;
  public long orderId;
  public boolean orderFormOnly;
  public int formType;
  public long workerCandidate;
  
  public LostFormRecord(long timestamp_, long fieldSetId_, String orderStatusCandidate_, long orderStatusIdCandidate_,
      boolean orderPurgeCandidate_, long orderIdCandidate_, long orderId_, boolean orderFormOnly_, int formType_, long workerCandidate_) {
    timestamp = timestamp_;
    fieldSetId = fieldSetId_;
    orderStatusCandidate = orderStatusCandidate_;
    orderStatusIdCandidate = orderStatusIdCandidate_;
    orderPurgeCandidate = orderPurgeCandidate_;
    orderIdCandidate = orderIdCandidate_;
    orderId = orderId_;
    orderFormOnly = orderFormOnly_;
    formType = formType_;
    workerCandidate = workerCandidate_; 
  }
}
