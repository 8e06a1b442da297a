/*
 * Names used for file handling: from and to path keys, error and work folder names, a temp folder
 * prefix and positional path patterns.
 */
package com.norlavik.foundation.consts;

public class FileConstants {
  public static final String FROM_PATH = "fromPath";
  public static final String TO_PATH = "toPath";
  public static final String ERROR = "MAOError";
  public static final String WORK = "MAOWork";
  public static final String SUCCESS = "success";

  public static final String TEMP_FOLDER = "temp/";

  public static final String DIR_SEPARATOR = "/";

  /**
   * For example, root, inbox and a.csv give "root/inbox/a.csv".
   */
  public static final String FULL_PATH_FORMAT = "{0}/{1}/{2}"; // rootPath/folderName/fileName

  public static final String ROOT_PATH_FORMAT = "{0}/{1}"; // rootPath/folderName
}
