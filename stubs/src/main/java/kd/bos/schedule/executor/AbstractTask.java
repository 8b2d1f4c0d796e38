// Stand-in for the host platform: base of scheduled tasks.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected AbstractTask() {
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
