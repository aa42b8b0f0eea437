/*
 * Converts a raw parameter value through ObjectConverter to one of five types, chosen by simple
 * class name; any other name, null included, returns the value unchanged.
 */
package kd.mpscmm.msbd.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.ObjectConverter;

/**
 * 接口参数解析工具。
 */
public class ApiParamParseHelper {

    private static final Class<?>[] PARAM_TYPES = {String.class, Integer.class, Long.class, BigDecimal.class, Boolean.class};

    /**
     * 按类型名（String、Integer、Long、BigDecimal、Boolean）转换参数值，其他类型名原样返回。
     */
    public static Object getRealTypeParamValue(String paramType, Object val) {
        for (Class<?> type : PARAM_TYPES) {
            if (type.getSimpleName().equals(paramType)) {
                return ObjectConverter.convert(val, type, true);
            }
        }
        return val;
    }
}
