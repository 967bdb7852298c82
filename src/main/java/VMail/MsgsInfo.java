/*
 * Holds two message counters, used and total, both starting at zero.
 */
package VMail;

public class MsgsInfo {
  public long usedMsgs=0;
  public long totalMsgs=0;
}
