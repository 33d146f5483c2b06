package pfx.manager.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

  /**
   * NIF (8 digits and a letter), NIE (X, Y or Z, 7 digits and a letter) or CIF (a letter, 7 digits
   * and a digit or letter).
   */
  private static final Pattern NIF_CIF = Pattern.compile("[0-9]{8}[A-Z]|[XYZ][0-9]{7}[A-Z]|[A-Z][0-9]{7}[0-9A-Z]");

  /**
   * For example ("AB01", 6) gives "00AB01". A longer text stays as it is.
   */
  public static String padLeftZeros(String text, int width) {
    return "0".repeat(Math.max(0, width - text.length())) + text;
  }

  /**
   * The CN value of an X.500 subject. "C=ES, O=X, CN=ANA PEREZ" gives "ANA PEREZ", and null when
   * there is no CN.
   */
  public static String searchCN(String subject) {
    Matcher matcher = Pattern.compile("(?:^|,)\\s*CN=([^,]+)").matcher(subject);
    return matcher.find() ? matcher.group(1).trim() : null;
  }

  /**
   * The first Spanish tax id in the text, or null. "ANA_PEREZ_12345678Z" gives "12345678Z".
   */
  public static String searchNIFCIF(String text) {
    Matcher matcher = NIF_CIF.matcher(text);
    return matcher.find() ? matcher.group() : null;
  }

  public static LocalDateTime toLocalDate(Date date) {
    return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
  }

}
