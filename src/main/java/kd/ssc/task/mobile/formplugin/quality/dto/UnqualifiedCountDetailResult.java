/*
 * Pairs one head result with a list of row results. The list starts empty and the head stays null
 * until it is set.
 */
package kd.ssc.task.mobile.formplugin.quality.dto;

import java.util.ArrayList;
import java.util.List;

public class UnqualifiedCountDetailResult {
   private UnqualifiedCountResult head;
   private List<UnqualifiedCountResult> list = new ArrayList<>();
public UnqualifiedCountResult getHead() {
	return head;
}
public void setHead(UnqualifiedCountResult head) {
	this.head = head;
}
public List<UnqualifiedCountResult> getList() {
	return list;
}
public void setList(List<UnqualifiedCountResult> list) {
	this.list = list;
}
}
