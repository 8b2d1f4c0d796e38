/*
 * Returns the org IDs that the platform's business-relation service links to a given
 * shared-service org, asking in the "fromorg" direction with the org itself included.
 */
package kd.ssc.task.mobile.common;

import java.util.List;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgRelationQueryHelper {
	
	public static List<Long> getFromOrgList(long sscOrgId){
		
		OrgRelationParam orgRelation = new OrgRelationParam();
		orgRelation.setOrgId(sscOrgId);
		orgRelation.setToViewType("12");
		orgRelation.setDirectViewType("fromorg");
		orgRelation.setIncludeSelf(true);//包含自身组织
		return OrgUnitServiceHelper.getBizRelationOrgIds(orgRelation);
	}
	
}
