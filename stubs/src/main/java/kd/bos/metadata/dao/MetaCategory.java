// Stand-in for the host platform's metadata categories (kd.bos), written for this build.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
