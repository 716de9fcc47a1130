// Stand-in for the host platform's named metadata (kd.bos), written for this build.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
