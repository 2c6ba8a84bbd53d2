/*
 * Formats an error report line from the current time, a code and a fixed message chosen by error
 * type, followed by the caller's English text.
 */
package melvavik;

import java.sql.Timestamp;

public class ExceptionHandle
{
  static String[] errCode ={"01", "02", "03", "04"};

  static String[] chiError ={"该记录已存在", "该记录不存在", "内部错误", "无权限"};

  static final String SEMICOLON = ";";

  // Builds "timestamp;code;chinese message;english message" for the given 1-based error type
  public static String exceptionHandle(int errType, String engError)
  {
    // errType must be 1 to 4 because it indexes both tables; for example, 3 selects "03".
    Timestamp errTime = new Timestamp(System.currentTimeMillis());
    return errTime + SEMICOLON + errCode[errType - 1] + SEMICOLON + chiError[errType - 1] + SEMICOLON + engError;
  }
}
