/*
 * Calls extraction and archiving operations on classes chosen at run time. Each method loads a
 * class by its fully qualified name and looks up a public method with a fixed name and parameter
 * types. It then makes that method accessible and invokes it on a fresh instance made through the
 * no-argument constructor. Results are cast to the expected types without element checks, and
 * reflection failures surface as the checked exceptions each method declares.
 */
package kd.fi.evp.business.invoke;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.evp.model.ArchiveParamVo;
import kd.bos.ext.fi.evp.model.ArchiveReturnVo;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.ext.fi.evp.model.ReverseParamVo;
import kd.bos.orm.util.ReflectionUtils;

public class InvokeBizQueryService {
    /**
     * 根据组织id,时间范围获取id
     *
     * @param orgId
     * @param beginDate
     * @param endDate
     * @return
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws InvocationTargetException
     */
    public static List<Long> pullEvpIdList(long orgId, Date beginDate, Date endDate, String classpath) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // classpath is a fully qualified class name; the class needs a public no-argument
        // constructor and a public getBkrsids(Long, Date, Date), which getMethod also finds when
        // it is inherited.
        Class<?> clazz = Class.forName(classpath);
        Method method = clazz.getMethod("getBkrsids", Long.class, Date.class, Date.class);
        ReflectionUtils.makeAccessible(method);
        // orgId is a primitive long and is boxed to Long to match the looked-up signature; the
        // cast to List<Long> is unchecked, so a wrong element type fails only when an element is
        // read.
        return (List<Long>) ReflectionUtils.invokeMethod(method, clazz.newInstance(), orgId, beginDate, endDate);
    }

    /**
     * 根据参数,获取json数据
     *
     * @param pullevpDataParam
     * @return
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws InvocationTargetException
     */
    public static Map<Long, List<JSONObject>> pullEvpJsonList(PullevpDataParam pullevpDataParam, String classpath) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Class<?> clazz = Class.forName(classpath);
        Method method = clazz.getMethod("getEvpJsonList", PullevpDataParam.class);
        ReflectionUtils.makeAccessible(method);
        // Unlike pullEvpIdList this calls Method.invoke directly, so an exception thrown inside
        // getEvpJsonList arrives wrapped in InvocationTargetException.
        return (Map<Long, List<JSONObject>>) method.invoke(clazz.newInstance(), pullevpDataParam);
    }


    /**
     * 获取电票流水号
     *
     * @param billInvoice
     * @return
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Map<String, JSONObject> getSeqNoAndJson(Map<Long, List<JSONObject>> billInvoice) throws ClassNotFoundException,
            NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // A null map returns an empty immutable map without loading the implementation class.
        if (billInvoice == null) {
            return Collections.emptyMap();
        }

        // The implementing class name is fixed here instead of being passed in as in the other
        // methods.
        Class<?> clazz = Class.forName("kd.bos.ext.fi.evp.impl.BizevpDataErImpl");
        Method method = clazz.getMethod("getSeqNoAndJson", Map.class);
        ReflectionUtils.makeAccessible(method);
        return (Map<String, JSONObject>) method.invoke(clazz.newInstance(), billInvoice);
    }


    public static ArchiveReturnVo archive(ArchiveParamVo archiveParamVo, String classpath) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Class<?> clazz = Class.forName(classpath);
        // getMethod matches parameter types exactly, so doArchive and reverseArchive below must be
        // declared with exactly these parameter classes.
        Method method = clazz.getMethod("doArchive", ArchiveParamVo.class);
        ReflectionUtils.makeAccessible(method);
        return (ArchiveReturnVo) method.invoke(clazz.newInstance(), archiveParamVo);
    }

    public static ArchiveReturnVo reversearchive(ReverseParamVo reverseParamVo, String classpath) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Class<?> clazz = Class.forName(classpath);
        Method method = clazz.getMethod("reverseArchive", ReverseParamVo.class);
        ReflectionUtils.makeAccessible(method);
        return (ArchiveReturnVo) method.invoke(clazz.newInstance(), reverseParamVo);
    }
}
