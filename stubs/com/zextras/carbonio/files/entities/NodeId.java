// Stand-in: the node id answered by the Files service client replacement (see FilesClient).
package com.zextras.carbonio.files.entities;

public class NodeId {
  private final String nodeId;

  public NodeId(String nodeId) {
    this.nodeId = nodeId;
  }
}
