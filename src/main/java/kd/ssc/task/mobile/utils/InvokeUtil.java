/*
 * Creates data-processing objects by class name, for a class that has a public no-argument
 * constructor.
 */
package kd.ssc.task.mobile.utils;

import java.lang.reflect.InvocationTargetException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.mobile.template.IDataProcess;

public class InvokeUtil {

    private static final Log log = LogFactory.getLog(InvokeUtil.class);

    @SuppressWarnings("unchecked")
    public static  <T extends IDataProcess> T getInstance(String className){
        if(className==null){
            return null;
        }else{
            T t = null;
            try {
                Object object = Class.forName(className).getDeclaredConstructor().newInstance();
                if(object instanceof IDataProcess) {
                   t = CastUtils.cast(object);
                }
            } catch (ClassNotFoundException|InstantiationException|IllegalAccessException|NoSuchMethodException|InvocationTargetException e) {
                log.error(e.getLocalizedMessage(), e);
            }
            return t;
        }
    }


}
