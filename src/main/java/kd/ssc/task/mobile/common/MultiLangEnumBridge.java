package kd.ssc.task.mobile.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * @analysis 多语言枚举 <em>国际化</em> 转 <strong>MultiLangEnumBridge</strong>
 */
public class MultiLangEnumBridge {
	/**
	 * Chinese description of the value of an enumeration type
	 */
	private final String description;
	
	/**
	 * Resource key of the description
	 */
	private final String resourceID;
	
	/**
	 * System type the resource belongs to
	 */
	private final String systemType;
	
	/**
	 * @param description  Description of an enumeration value
	 * @param resourceID   Resource key of the description
	 * @param systemType   System type the resource belongs to
	 */
	public MultiLangEnumBridge(String description , String resourceID , String systemType) {
		// The constructor only stores the three strings; no text is resolved until loadKDString is
		// called.
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}
	
	public String loadKDString() {
		// The text is looked up again on every call with no format arguments, so callers always
		// get a freshly resolved string.
		return ResManager.loadKDString(getDescription(), getResourceID(), getSystemType(), new Object[] {});
	}
	
	public String getDescription() {
		return description;
	}

	public String getResourceID() {
		return resourceID;
	}

	public String getSystemType() {
		return systemType;
	}
}
