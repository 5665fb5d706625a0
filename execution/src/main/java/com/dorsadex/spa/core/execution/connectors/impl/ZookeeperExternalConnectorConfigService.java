/*
 * Keeps the registry of external connectors and their pipelines as a tree of ZooKeeper nodes,
 * written and read through a Curator client, with every node path taken from ZooKeeperPathService.
 * A connector must be registered before any of its pipelines, because pipeline registration
 * refuses to run unless the connector's artifact node exists. Reads go top-down:
 * readAllConnectorsConfig lists the connector root's children, readConnectorConfig loads each one
 * and calls readConnectorPipelinesConfig, and that calls readPipelineConfig for each pipeline
 * child. Connectors or pipelines whose required nodes are missing come back as empty Optionals and
 * are dropped from the sets. Text is written with String.getBytes() and read with new
 * String(bytes), both of which use the platform default charset.
 */
package com.dorsadex.spa.core.execution.connectors.impl;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorConfig;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipeline;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no mutable state of its own; every method rebuilds its node paths from the UUIDs on each
 * call, and ZooKeeper holds all the data.
 */
public class ZookeeperExternalConnectorConfigService {

  private static final Logger logger = LoggerFactory.getLogger(ZookeeperExternalConnectorConfigService.class);

  /**
   * Used for every existence check, create, read, update and delete; none of the methods manage
   * its lifecycle.
   */
  private final CuratorFramework curator;
  /**
   * The only source of node paths, so the tree layout is defined there, not in this class.
   */
  private final ZooKeeperPathService pathService;

  public ZookeeperExternalConnectorConfigService(CuratorFramework curator,
                                                 ZooKeeperPathService pathService) {
    this.curator = curator;
    this.pathService = pathService;
  }

  /**
   * Registers in ZooKeeper Connector instance with set of Maven coordinates to make it runnable.
   */
  public void registerActiveConnector(String connectorUuid, String artifactGavp, String artifactLaunchConfig) {
    // The artifact GAV node marks a registered connector; registerConnectorPipeline and
    // readConnectorConfig both key off it.
    String connectorArtifactGavpNode = pathService.getConnectorArtifactGavNode(connectorUuid);
    try {
      // A duplicate UUID is rejected, but this exception is caught by the catch below and
      // rewrapped, so callers see "Failed to create Connector instance node" with this message as
      // the cause.
      if (curator.checkExists().forPath(connectorArtifactGavpNode) != null) {
        throw new IllegalStateException("Connector with this UUID already created!");
      }
      // creatingParentContainersIfNeeded creates any missing ancestors as ZooKeeper container
      // nodes, which the server may remove on its own once they have no children.
      curator.create().creatingParentContainersIfNeeded().forPath(connectorArtifactGavpNode, artifactGavp.getBytes());
      // isNotEmpty skips only null and "", so a whitespace-only launch config is still stored,
      // unlike the isNotBlank check used for the pipeline instance config.
      if (StringUtils.isNotEmpty(artifactLaunchConfig)) {
        String connectorArtifactLaunchConfigNode = pathService.getConnectorArtifactLaunchConfigNode(connectorUuid);
        // Created without parent creation, so this works only if its parent path already exists.
        // If it fails, the GAV node from the previous step stays in place.
        curator.create().forPath(connectorArtifactLaunchConfigNode, artifactLaunchConfig.getBytes());
      }
    } catch (Exception e) {
      String msg = String.format("Failed to create Connector instance node '%s' [%s]", connectorUuid, artifactGavp);
      throw new IllegalStateException(msg, e);
    }
    // Logged only after every create has succeeded.
    logger.info("Registered active Connector instance '{}' [{}]", connectorUuid, artifactGavp);
  }

  /**
   * Registers in ZooKeeper pipeline of an already registered Connector instance.
   */
  public void registerConnectorPipeline(String connectorUuid, ExternalConnectorPipeline pipeline) {
    // All five paths are resolved up front; only the last one is optional.
    String pipelineUuid = pipeline.getPipelineUuid();
    String connectorArtifactGavpNode = pathService.getConnectorArtifactGavNode(connectorUuid);
    String pipelineProcessorIdPath = pathService.getConnectorPipelineProcessorIdNode(connectorUuid, pipelineUuid);
    String pipelineStatePath = pathService.getConnectorPipelineStateNode(connectorUuid, pipelineUuid);
    String pipelineBpUuidPath = pathService.getConnectorPipelineBpUuidNode(connectorUuid, pipelineUuid);
    String pipelineConfigPath = pathService.getConnectorPipelineConfigNode(connectorUuid, pipelineUuid);
    String pipelineBpInstanceConfigPath = pathService.getConnectorPipelineBpInstanceConfigNode(connectorUuid,
                                                                                              pipelineUuid);

    // Any exception in this block, including the missing-connector check, leaves as an
    // IllegalStateException carrying the pipeline and connector UUIDs.
    try {
      //Check connector node existence
      if (curator.checkExists().forPath(connectorArtifactGavpNode) == null) {
        throw new IllegalStateException("Connector with this UUID is absent, connector should be created " +
                "before creating it's pipeline!");
      }
      // The four required nodes are created one at a time and in order. A null getter value causes
      // a NullPointerException, and if any create fails, the nodes already made stay behind.
      curator.create().creatingParentContainersIfNeeded().forPath(pipelineProcessorIdPath,
                                                                  pipeline.getPipelineProcessorId().getBytes()
      );

      // The status is stored as its enum name; readPipelineConfig parses it back with valueOf.
      curator.create().creatingParentContainersIfNeeded().forPath(pipelineStatePath,
                                                                  pipeline.getPipelineStatus().name().getBytes()
      );
      curator.create().creatingParentContainersIfNeeded().forPath(pipelineBpUuidPath,
                                                                  pipeline.getBpUuid().getBytes()
      );
      curator.create().creatingParentContainersIfNeeded().forPath(pipelineConfigPath,
                                                                  pipeline.getPipelineConfig().getBytes()
      );
      // isNotBlank skips null, empty and whitespace-only values, so readPipelineConfig then finds
      // no node and leaves the field unset.
      if (StringUtils.isNotBlank(pipeline.getBpInstanceConfig())) {
        curator.create().creatingParentContainersIfNeeded().forPath(pipelineBpInstanceConfigPath,
                                                                    pipeline.getBpInstanceConfig().getBytes()
        );
      }
    } catch (Exception e) {
      String msg = String.format("Failed to create pipeline instance node '%s' [%s]", connectorUuid, pipelineUuid);
      throw new IllegalStateException(msg, e);
    }
    logger.info("Registered pipeline instance '{}' [{}]", connectorUuid, pipelineUuid);
  }

  /**
   * Removes all Connector nodes (with it's children pipelines) from ZooKeeper;
   */
  public void unregisterConnector(String connectorUuid) {
    // The connector root covers its artifact nodes and its pipelines, so one recursive delete
    // removes everything under it.
    String connectorRootNode = pathService.getConnectorRootNode(connectorUuid);
    try {
      //delete children as well
      curator.delete().deletingChildrenIfNeeded().forPath(connectorRootNode);
      logger.info("Unregistered Connector instance '{}'", connectorUuid);
    } catch (KeeperException.NoNodeException e) {
      logger.warn("Attempt to delete not existing Connector '{}' node", connectorUuid);
    } catch (Exception e) {
      String msg = String.format("Failed to unregistered Connector instance '%s'", connectorUuid);
      // Every other failure is wrapped as IllegalArgumentException, not the IllegalStateException
      // the register methods use.
      throw new IllegalArgumentException(msg, e);
    }
  }

  /**
   * Removes all nodes of a Connector pipeline from ZooKeeper;
   */
  public void unregisterPipeline(String connectorUuid, String pipelineUuid) {
    // Deleting the pipeline root recursively removes its processor id, state, BP UUID, config and
    // completed-instances nodes in one call.
    String pipelineRootNode = pathService.getConnectorPipelineNode(connectorUuid, pipelineUuid);
    try {
      //delete children as well
      curator.delete().deletingChildrenIfNeeded().forPath(pipelineRootNode);
      logger.info("Unregistered Connector '{}' pipeline instance '{}'", connectorUuid, pipelineUuid);
    } catch (KeeperException.NoNodeException e) {
      logger.warn("Attempt to delete not existing Connector '{}' pipeline '{}' node", connectorUuid, pipelineUuid);
    } catch (Exception e) {
      String msg = String.format("Failed to unregistered Connector '%s' pipeline '%s' instance ",
                                 connectorUuid, pipelineUuid
      );
      throw new IllegalArgumentException(msg, e);
    }
  }

  /**
   * Overwrites only an existing state node and never creates one, so the state of an unregistered
   * pipeline is skipped with a warning rather than an error.
   */
  public void changePipelineState(String connectorUuid, String pipelineUuid, ExternalConnectorPipelineStatus status) {
    String pipelineStateNode = pathService.getConnectorPipelineStateNode(connectorUuid, pipelineUuid);
    try {
      if (curator.checkExists().forPath(pipelineStateNode) != null) {
        // setData without withVersion writes regardless of the node's current version, so the last
        // writer wins.
        curator.setData().forPath(pipelineStateNode, status.name().getBytes());
        String message = String.format("Pipeline instance '%s' state changed to '%s'", pipelineUuid, status.name());
        logger.info(message);
      } else {
        logger.warn("Changing Pipeline {} state skipped - node does not exist!", pipelineUuid);
      }
    } catch (Exception e) {
      String msg = String.format("Failed to change Pipeline '%s' state", pipelineUuid);
      throw new IllegalArgumentException(msg, e);
    }
  }

  /**
   * Same existence-guarded overwrite as changePipelineState, applied to the config node; a null
   * config fails on getBytes and is rethrown as IllegalArgumentException.
   */
  public void changePipelineConfig(String connectorUuid, String pipelineUuid, String config) {
    String pipelineConfigNode = pathService.getConnectorPipelineConfigNode(connectorUuid, pipelineUuid);
    try {
      if (curator.checkExists().forPath(pipelineConfigNode) != null) {
        curator.setData().forPath(pipelineConfigNode, config.getBytes());
        String message = String.format("Pipeline instance '%s' config changed", pipelineUuid);
        logger.info(message);
      } else {
        logger.warn("Changing Pipeline {} config skipped - node does not exist!", pipelineUuid);
      }
    } catch (Exception e) {
      String msg = String.format("Failed to change Pipeline '%s' config", pipelineUuid);
      throw new IllegalArgumentException(msg, e);
    }
  }

  /**
   * Creates the node only once: if it already exists, its current data is left untouched and the
   * new value is discarded, so later changes must go through
   * updatePipelineCompletedBpInstancesNode.
   */
  public void createPipelineCompletedBpInstancesNode(String connectorUuid, String pipelineUuid,
                                                     String completedBpInstanceUuids) {
    String pipelineBpInstanceNode = pathService.getConnectorPipelineCompletedBpInstancesNode(connectorUuid, pipelineUuid);
    try {
      if (curator.checkExists().forPath(pipelineBpInstanceNode) != null) {
        logger.warn("Connector {} pipeline {} completed BP instances node already exist, skipping",
                    connectorUuid, pipelineUuid);
      } else {
        // The string is stored exactly as given, and any list format inside it is up to the
        // caller; parent containers are created if the pipeline path is missing.
        curator.create().creatingParentContainersIfNeeded().forPath(pipelineBpInstanceNode, completedBpInstanceUuids.getBytes());
        logger.info("Connector {} pipeline {} completed BP instances {} node created!",
                    connectorUuid, pipelineUuid, completedBpInstanceUuids);
      }
    } catch (Exception e) {
      String msg = String.format("Failed to create connector '%s' Pipeline '%s' completed BP instances node",
                                 connectorUuid, pipelineUuid);
      throw new IllegalArgumentException(msg, e);
    }
  }

  /**
   * The counterpart of create: it writes only if the node exists, and logs an error, without
   * throwing, when it is absent.
   */
  public void updatePipelineCompletedBpInstancesNode(String connectorUuid, String pipelineUuid,
                                                     String completedBpInstanceUuids) {
    String pipelineBpInstanceNode = pathService.getConnectorPipelineCompletedBpInstancesNode(connectorUuid, pipelineUuid);
    try {
      if (curator.checkExists().forPath(pipelineBpInstanceNode) == null) {
        logger.error("Connector {} pipeline {} completed BP instances node is absent, update skipped!",
                     connectorUuid, pipelineUuid);
      } else {
        curator.setData().forPath(pipelineBpInstanceNode, completedBpInstanceUuids.getBytes());
        logger.info("Connector {} pipeline {} completed BP instances {} node updated!",
                    connectorUuid, pipelineUuid, completedBpInstanceUuids);
      }
    } catch (Exception e) {
      String msg = String.format("Failed to update connector '%s' Pipeline '%s' completed BP instances node",
                                 connectorUuid, pipelineUuid);
      throw new IllegalArgumentException(msg, e);
    }
  }

  /**
   * A plain delete, not a recursive one, so a node with children fails in ZooKeeper and is
   * rethrown as IllegalArgumentException; an absent node is only logged.
   */
  public void deletePipelineCompletedBpInstancesNode(String connectorUuid, String pipelineUuid) {
    String pipelineBpInstanceNode = pathService.getConnectorPipelineCompletedBpInstancesNode(connectorUuid, pipelineUuid);
    try {
      if (curator.checkExists().forPath(pipelineBpInstanceNode) == null) {
        logger.error("Connector {} pipeline {} completed BP instances node is absent, delete skipped!",
                     connectorUuid, pipelineUuid);
      } else {
        curator.delete().forPath(pipelineBpInstanceNode);
        logger.info("Connector {} pipeline {} completed BP instances node deleted!",
                    connectorUuid, pipelineUuid);
      }
    } catch (Exception e) {
      String msg = String.format("Failed to delete connector '%s' Pipeline '%s' completed BP instances node",
                                 connectorUuid, pipelineUuid);
      throw new IllegalArgumentException(msg, e);
    }
  }

  /**
   * Returns empty both when the node is absent and when its data is null or zero-length. For
   * example, a node created with "" holds 0 bytes, so the filter drops it and callers cannot tell
   * it from a missing node.
   */
  public Optional<String> getPipelineCompletedBpInstancesNode(String connectorUuid, String pipelineUuid) {
    String pipelineBpInstanceNode = pathService.getConnectorPipelineCompletedBpInstancesNode(connectorUuid, pipelineUuid);
    try {
      if (curator.checkExists().forPath(pipelineBpInstanceNode) == null) {
        logger.info("Connector {} pipeline {} completed BP instance node not exist", connectorUuid, pipelineUuid);
        return Optional.empty();
      } else {
        byte[] data = curator.getData().forPath(pipelineBpInstanceNode);
        return Optional.ofNullable(data)
                .filter(d -> d.length != 0)
                .map(String::new);
      }
    } catch (Exception e) {
      String msg = String.format("Failed to retrieve connector '%s' Pipeline '%s' completed BP instance data",
                                 connectorUuid, pipelineUuid);
      // Unlike the other completed-instances methods, read failures surface as
      // IllegalStateException.
      throw new IllegalStateException(msg, e);
    }
  }

  /**
   * Lists all active connectors in ZK and collects theirs configurations
   */
  public Set<ExternalConnectorConfig> readAllConnectorsConfig() {
    // Each child name under this root is treated as a connector UUID.
    String connectorsConfig = pathService.getConnectorsConfigRootNode();
    try {
      if (curator.checkExists().forPath(connectorsConfig) == null) {
        logger.info("Listing configurations from not existing connectors root node '{}'", connectorsConfig);
        // A missing root means no connectors, not an error; the returned HashSet is mutable.
        return new HashSet<>();
      }
      List<String> connectorUuids = curator.getChildren().forPath(connectorsConfig);
      logger.trace("Connectors list loaded");
      // Connectors whose GAV node is missing are filtered out. Any IllegalStateException from
      // readConnectorConfig propagates out of the stream and is wrapped again by the catch below.
      return connectorUuids.stream()
              .map(this::readConnectorConfig)
              .filter(Optional::isPresent)
              .map(Optional::get)
              .collect(Collectors.toSet());
    } catch (Exception e) {
      String msg = "Failed to load connector configurations";
      throw new IllegalStateException(msg, e);
    }
  }

  /**
   * Lists all active pipelines of a connector in ZK and collects theirs configurations
   */
  public Set<ExternalConnectorPipeline> readConnectorPipelinesConfig(String connectorUuid) {
    // Each child name here is treated as a pipeline UUID of this connector.
    String pipelinesConfig = pathService.getConnectorPipelinesNode(connectorUuid);
    try {
      if (curator.checkExists().forPath(pipelinesConfig) == null) {
        logger.info("Listing configurations from not existing connector pipelines root node '{}'", pipelinesConfig);
        return new HashSet<>();
      }
      List<String> pipelineUuids = curator.getChildren().forPath(pipelinesConfig);
      logger.trace("Pipelines list loaded");
      // Pipelines missing any required node drop out as empty Optionals, and duplicates under the
      // pipeline type's equality collapse into one set entry.
      return pipelineUuids.stream()
              .map(pipelineUuid -> readPipelineConfig(connectorUuid, pipelineUuid))
              .filter(Optional::isPresent)
              .map(Optional::get)
              .collect(Collectors.toSet());
    } catch (Exception e) {
      String msg = "Failed to load connector pipeline configurations";
      throw new IllegalStateException(msg, e);
    }
  }

  public Optional<ExternalConnectorConfig> readConnectorConfig(String connectorUuid) {
    String connectorArtifactGavpPath = pathService.getConnectorArtifactGavNode(connectorUuid);
    String connectorArtifactLaunchConfigPath = pathService.getConnectorArtifactLaunchConfigNode(connectorUuid);
    try {
      // Read directly without an existence check: if the GAV node is absent, getData throws
      // NoNodeException, and the connector is reported as empty.
      String connectorArtifactGavp = new String(curator.getData().forPath(connectorArtifactGavpPath));
      String connectorArtifactLaunchConfig;
      // The launch config is optional and becomes null when its node is absent, matching
      // registerActiveConnector skipping empty configs.
      if (curator.checkExists().forPath(connectorArtifactLaunchConfigPath) == null) {
        logger.debug("Connector '{}' ZK launch config is not present", connectorUuid);
        connectorArtifactLaunchConfig = null;
      } else {
        connectorArtifactLaunchConfig = new String(curator.getData().forPath(connectorArtifactLaunchConfigPath));
      }
      // Failures inside this nested call arrive already wrapped as IllegalStateException, not as
      // NoNodeException, so they reach the generic catch and are wrapped a second time.
      Set<ExternalConnectorPipeline> pipelinesConfig = readConnectorPipelinesConfig(connectorUuid);
      return Optional.of(new ExternalConnectorConfig(connectorUuid, connectorArtifactGavp, connectorArtifactLaunchConfig,
                                                     pipelinesConfig));
    } catch (KeeperException.NoNodeException e) {
      logger.warn("Connector '{}' configuration is missed", connectorUuid);
      return Optional.empty();
    } catch (Exception e) {
      String msg = String.format("Failed to read configuration for connector '%s'", connectorUuid);
      throw new IllegalStateException(msg, e);
    }
  }

  public Optional<ExternalConnectorPipeline> readPipelineConfig(String connectorUuid, String pipelineUuid) {
    String pipelineProcessorIdPath = pathService.getConnectorPipelineProcessorIdNode(connectorUuid, pipelineUuid);
    String pipelineStatePath = pathService.getConnectorPipelineStateNode(connectorUuid, pipelineUuid);
    String pipelineBpUuidPath = pathService.getConnectorPipelineBpUuidNode(connectorUuid, pipelineUuid);
    String pipelineConfigPath = pathService.getConnectorPipelineConfigNode(connectorUuid, pipelineUuid);
    String pipelineBpInstanceConfigPath = pathService.getConnectorPipelineBpInstanceConfigNode(connectorUuid,
                                                                                              pipelineUuid);
    try {
      // The four required nodes are read with plain getData; if any is missing, the
      // NoNodeException catch returns empty, and the pipeline is silently left out of its
      // connector's set.
      String pipelineProcessorId = new String(curator.getData().forPath(pipelineProcessorIdPath));
      // valueOf needs the exact constant name. Data such as a lower-case name or one with trailing
      // whitespace throws IllegalArgumentException, which lands in the generic catch and becomes
      // IllegalStateException, not an empty result.
      ExternalConnectorPipelineStatus pipelineStatus = ExternalConnectorPipelineStatus
              .valueOf(new String(curator.getData().forPath(pipelineStatePath)));
      String pipelineBpUuid = new String(curator.getData().forPath(pipelineBpUuidPath));
      String pipelineConfig = new String(curator.getData().forPath(pipelineConfigPath));

      ExternalConnectorPipeline pipeline = new ExternalConnectorPipeline(pipelineProcessorId, pipelineUuid, pipelineStatus,
                                                                         pipelineBpUuid, pipelineConfig);

      // The BP instance config is optional and set only when its node exists, mirroring the
      // isNotBlank guard used when registering.
      if (curator.checkExists().forPath(pipelineBpInstanceConfigPath) != null) {
        pipeline.setBpInstanceConfig(new String(curator.getData().forPath(pipelineBpInstanceConfigPath)));
      }
      return Optional.of(pipeline);
    } catch (KeeperException.NoNodeException e) {
      logger.warn("Connector '{}' pipeline '{}' configuration is missed", connectorUuid, pipelineUuid);
      return Optional.empty();
    } catch (Exception e) {
      String msg = String.format("Failed to read configuration for connector '%s' pipeline '%s'",
                                 connectorUuid, pipelineUuid
      );
      throw new IllegalStateException(msg, e);
    }
  }
}
