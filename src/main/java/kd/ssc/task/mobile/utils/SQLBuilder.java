/*
 * Builds a parameterized condition string and its parameter list together. append adds a fragment
 * and its value only when the value is not null, so each placeholder keeps its parameter; toArray
 * puts extra leading values in front.
 */
package kd.ssc.task.mobile.utils;

import java.util.ArrayList;
import java.util.List;

public class SQLBuilder {

    private final StringBuilder sb;
    private final List<Object> objects;

    public SQLBuilder(){
        this.sb = new StringBuilder();
        this.objects = new ArrayList<>();
    }

    public SQLBuilder append(String expression, Object value){
        if(value!=null){
            this.sb.append(expression);
            this.objects.add(value);
        }
        return this;
    }

    public String getExpression(){
        return this.sb.toString();
    }

    /**
     * Inserts the given values at the front in their order, so stored [a] with (x, y) gives [x, y,
     * a]; each call inserts into the stored list itself.
     */
    public Object[] toArray(Object... preobjects){
        for(int i = preobjects.length-1 ; i >= 0 ; --i){
            this.objects.add(0, preobjects[i]);
        }
        return this.objects.toArray(new Object[0]);
    }
}
