// Stand-in for the host platform's object helpers: commons-lang3's, unchanged.
package kd.bos.dataentity.utils;

public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
