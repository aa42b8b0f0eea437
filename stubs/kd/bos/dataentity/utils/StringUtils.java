// Stand-in for the host platform's string helpers: commons-lang3's, unchanged.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
