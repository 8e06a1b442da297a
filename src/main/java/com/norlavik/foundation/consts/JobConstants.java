/*
 * String keys for job parameters and context entries: file and directory names, row counts, job,
 * store and transaction identifiers, failure message and listener type.
 */
package com.norlavik.foundation.consts;

public class JobConstants {
  public static final String INPUT_FILE_NAME = "filename";
  public static final String SOURCE_DIRECTORY = "sourceDirectory";
  public static final String INTERFACE_TYPE = "interfaceType";

  public static final String ROOT_DIRECTORY = "rootDirectory";

  public static final String SOURCE = "source";
  public static final String TOTAL_ROW_COUNT = "totalRowCount";

  public static final String TOTAL_PROCESSABLE_LINE_COUNT = "totalProcessableLineCount";

  /**
   * The MVC interceptor also uses this as a ThreadContext key, holding the request's trace id.
   */
  public static final String JOB_ID = "jobId";

  public static final String STORE_NO = "storeNo";

  /**
   * The same "-" value as CommonConstants.SPLITTER.
   */
  public static final String TRANSACTION_NUMBER_SEPARATOR = "-";
  public static final String TRANSACTION_NUMBER ="transactionNo";
  public static final String FAILURE_MESSAGE = "failureMessage";

  public static final String TRANSACTION_DATE = "transactionDate";
  public static final String LISTENER_TYPE = "listener-type";

}
