// Stand-in for the SWIG proxy com.obsatro.map.Transaction of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class Transaction {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Transaction(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Transaction obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapJNI.delete_Transaction(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static class AlreadyCommitted extends java.lang.Exception {
    public AlreadyCommitted(String msg) {
      super(msg);
    }
  }

  public static class TransactionInProgress extends java.lang.Exception {
    public TransactionInProgress(String msg) {
      super(msg);
    }
  }
}
