// Stand-in for the host platform's list filter model (kd.bos), written for this build.
package kd.bos.mvc.list;

public class ListFilterModel {
}
