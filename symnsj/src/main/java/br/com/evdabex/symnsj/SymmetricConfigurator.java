/*
 * Reads a JSON description of synchronization nodes and writes it into a SymmetricDS engine's
 * configuration tables, touching only what has changed. config walks the "nodes" array, and for
 * each entry isConfigOutOfDate compares it with what is stored. It builds a textual key from each
 * JSON object and from the matching stored entity, hashes both with getMD5 and compares them,
 * giving separate node and routes staleness flags. Those flags decide which insert methods run, in
 * the order node, group links, routers, triggers, transform tables, because each later step looks
 * up rows written by an earlier one. Afterwards some channels are disabled and triggers are
 * resynced; public helpers toggle a flag row in ns.configuracoes and the local node's sync_enabled
 * column.
 */
package br.com.evdabex.symnsj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jumpmind.symmetric.ISymmetricEngine;
import org.jumpmind.symmetric.io.data.transform.ColumnPolicy;
import org.jumpmind.symmetric.io.data.transform.TargetDmlAction;
import org.jumpmind.symmetric.io.data.transform.TransformColumn;
import org.jumpmind.symmetric.io.data.transform.TransformPoint;
import org.jumpmind.symmetric.model.Node;
import org.jumpmind.symmetric.model.NodeGroupLink;
import org.jumpmind.symmetric.model.NodeGroupLinkAction;
import org.jumpmind.symmetric.model.NodeSecurity;
import org.jumpmind.symmetric.model.Router;
import org.jumpmind.symmetric.model.Trigger;
import org.jumpmind.symmetric.model.TriggerRouter;
import org.jumpmind.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All database work goes through the engine passed to the constructor; the only other instance
 * state is the lazily created digest and the debug switch.
 */
public class SymmetricConfigurator {

    static final Logger log = LoggerFactory.getLogger(SymmetricConfigurator.class);
    /**
     * Row key in ns.configuracoes (column string_ini) whose row removeConfigMD5 deletes.
     */
    private static final String MD5_CONFIG_SINCRONIA_KEY = "MD5_CONFIG_SINCRONIA";
    /**
     * Row key in ns.configuracoes whose valor column ligarFlagSincronia and desligarFlagSincronia
     * set to 'true' or 'false'.
     */
    private static final String FLAG_SINCRONIA_ATIVADA = "FLAG_SINCRONIA_ATIVADA";

    /**
     * Created on the first getMD5 call and reused afterwards; MessageDigest.digest resets the
     * instance after each hash, so one object serves every comparison.
     */
    private MessageDigest md;

    private ISymmetricEngine engine;

    /**
     * Gates the debug logging of both compared keys when a mismatch is found; the constructor sets
     * it false and nothing in this class changes it.
     */
    private boolean debugMessages;

    protected boolean isDebugMessages() {
        return debugMessages;
    }

    /**
     * Adds each visited id to names until it meets nodeId. On a miss, names holds every id in the
     * array, which config puts in its error log; on a hit it holds only the ids up to and
     * including the match. Each element must be an object with an "id" member, otherwise the Gson
     * accessors throw.
     */
    private boolean nodeInList(String nodeId, JsonArray nodes, ArrayList<String> names) {
        for (JsonElement el : nodes) {
            JsonObject node = el.getAsJsonObject();
            String nodeItem = node.get("id").getAsString();
            names.add(nodeItem);
            if (nodeItem.equals(nodeId)) return true;
        }
        return false;
    }



    public SymmetricConfigurator(ISymmetricEngine engine) {
        this.engine = engine;
        this.debugMessages = false;
    }

    /**
     * newInstall forces every present section to be written regardless of the comparison;
     * otherwise each node's sections are written only when isConfigOutOfDate reports them stale.
     * Any exception from a node aborts the loop, so the channel shutdown and final trigger sync at
     * the end do not run.
     */
    public void config(JsonObject json, boolean newInstall) throws Exception{
       
        SymmetricConfigurator.log.info("Iniciando configuração");
        // Database setup and the two routing parameters are applied before the node check, so they
        // stay in effect even when the check below returns early.
        this.engine.setupDatabase(true);
        this.engine.getParameterService().saveParameter("routing.flush.jdbc.batch.size", "1000", "SymClient");
        this.engine.getParameterService().saveParameter("routing.query.channels.first", false, "SymClient");

        String _node = engine.getNodeId();
        JsonArray nodes = json.getAsJsonArray("nodes");
        ArrayList<String> _nodesInConfig = new ArrayList<>();

        // A null engine node id skips the membership check. A non-null id absent from the config
        // ends the method with only an error log, before any node is written.
        if(_node != null && !nodeInList(_node,nodes,_nodesInConfig)) {
            SymmetricConfigurator.log.error("Nó de sincronia \"{}\" não foi encontrado na configuração de rotas do diretório. Nós: {} ",_node,_nodesInConfig);
            return;
        }    
        
        SymmetricConfigurator.log.info("Verificando se é necessário atualizar a configuração");
        for (JsonElement el : nodes) {
    
            JsonObject node = el.getAsJsonObject();
            String _nodeId = node.get("id").getAsString();
            // Only entries whose type is exactly "client" get the full comparison and the
            // clear-and-resync path; for any other type isConfigOutOfDate never reports routes as
            // stale.
            boolean isNodeCliente = node.get("type").getAsString().equals("client");

		    try {
                
                ConfigOutOfDateStats configOutOfDate = isConfigOutOfDate(node, isNodeCliente);

                // Stale routes on a client wipe transform columns, transform tables, trigger
                // routers and triggers, then resync, so the inserts below rebuild them from empty
                // rather than adding to old rows. On a new install nothing is cleared.
                if(!newInstall && configOutOfDate.isRoutesOutOfDate()) {
                    SymmetricConfigurator.log.info("Foi detectado que a configuração está desatualizada para o nó {}, será necessário atualizar a configuração",_nodeId);
                    if(isNodeCliente) {
                        clearConfig();
                        syncTriggers();
                    }
                }
    
                if(newInstall || configOutOfDate.isNodeOutOfDate()) {
                    // createNode reads all of these JSON members unconditionally, so each must be
                    // present; a missing one makes getAsString fail on null and aborts
                    // configuration.
                    createNode(
                        node.get("id").getAsString(),
                        node.get("group").getAsString(),
                        node.get("syncUrl").getAsString(),
                        node.get("externalId").getAsString(),
                        node.get("schemaVersion").getAsString(),
                        node.get("symmetric_version").getAsString(),
                        node.get("dbVersion").getAsString(),
                        node.get("created_at_nodeid").getAsString(),
                        node.get("dbType").getAsString(),
                        node.get("password").getAsString(),
                        node.get("type").getAsString());
    
                    // Group links go in before routers, since insereRouters fetches the link for
                    // each router's source and target groups.
                    if (node.has("nodeGroupLinks")) {
                        insereNodeGroupLink(node);
                        SymmetricConfigurator.log.info("tabela sym_node_group_link preenchida");
                    }
                }
                
                // Routers precede triggers because insereTrigger looks up each trigger router's
                // router by id.
                if (node.has("routers") && (newInstall || configOutOfDate.isRoutesOutOfDate())) {
                    insereRouters(node);
                    SymmetricConfigurator.log.info("tabela sym_routers preenchida");
                }

                if(node.has("triggers") && (newInstall || configOutOfDate.isRoutesOutOfDate())) {
                    insereTrigger(node);
                    SymmetricConfigurator.log.info("tabela sym_triggers preenchida");
                }
                
                // Runs last: insereTransformTable skips any transform whose trigger router is not
                // yet stored, so the triggers above must already exist.
                if(node.has("transform_table") && (newInstall || configOutOfDate.isRoutesOutOfDate())) {
                    insereTransformTable(node);
                    SymmetricConfigurator.log.info("Tabelas sym_transform_table e sym_transform_column preenchidas!");
                    SymmetricConfigurator.log.info("Symmetric configurado");
                }
		    } catch(Exception e) {
                // Logs the message and rethrows the same exception, so the caller sees the
                // original and later nodes are not processed.
                SymmetricConfigurator.log.error(e.getMessage());
                throw e;
            }
        }

        // Channel disabling and the trigger sync happen once, after every node entry has been
        // processed.
        this.desligaCanaisNaoUsados();
        this.syncTriggers();

        SymmetricConfigurator.log.info("Configuração concluída com sucesso");
    }

    /**
     * Sets enabled to "0" on five fixed channel ids; an id with no row simply updates nothing.
     */
    private void desligaCanaisNaoUsados(){

        String sql = "UPDATE sym_channel SET enabled = ? WHERE channel_id = ?";

        this.engine.getDatabasePlatform().getSqlTemplate().update(sql, "0", "config");
        this.engine.getDatabasePlatform().getSqlTemplate().update(sql, "0", "dynamic");
        this.engine.getDatabasePlatform().getSqlTemplate().update(sql, "0", "filesync_reload");
        this.engine.getDatabasePlatform().getSqlTemplate().update(sql, "0", "filesync");
        this.engine.getDatabasePlatform().getSqlTemplate().update(sql, "0", "monitor");

    }

    /**
     * Writes valor='false' on the row keyed by the flag constant; if that row does not exist the
     * update changes zero rows without error.
     */
    public void desligarFlagSincronia() {
        this.engine.getDatabasePlatform().getSqlTemplate().update(
                "UPDATE ns.configuracoes SET valor='false' WHERE STRING_INI=?",
                FLAG_SINCRONIA_ATIVADA);
    }

    /**
     * Counterpart of desligarFlagSincronia, writing 'true' to the same row.
     */
    public void ligarFlagSincronia() {
        this.engine.getDatabasePlatform().getSqlTemplate().update("UPDATE ns.configuracoes SET valor='true' WHERE STRING_INI=?",
                FLAG_SINCRONIA_ATIVADA);
    }

    public void desabilitarNoDeSincronia() {
        // Turns off sync_enabled only for the engine's own node id; habilitarNoDeSincronia
        // reverses it.
        String _node = engine.getNodeId();
        this.engine.getDatabasePlatform().getSqlTemplate().update("UPDATE sym_node SET sync_enabled=0 WHERE node_id = ?",
                _node);
    }

    public void habilitarNoDeSincronia() {
        String _node = engine.getNodeId();
        this.engine.getDatabasePlatform().getSqlTemplate().update("UPDATE sym_node SET sync_enabled=1 WHERE node_id = ?",
                _node);
        // The identity is looked up again only after sync_enabled has been written.
        engine.getNodeService().findIdentity(false);
    }

    /**
     * Key for node comparison: id, group, sync URL, external id, schema version, created-at node,
     * database type and deployment type, joined with no separator. Symmetric and database versions
     * are left out, so a change to only those never marks a node stale.
     */
    protected String idNode(Node obj){
        return obj.getNodeId() + obj.getNodeGroupId() +
               obj.getSyncUrl() + obj.getExternalId() + 
               obj.getSchemaVersion() + obj.getCreatedAtNodeId() +
               obj.getDatabaseType() + obj.getDeploymentType();
    }

    /**
     * JSON twin of idNode(Node): the same eight values in the same order, read from id, group,
     * syncUrl, externalId, schemaVersion, created_at_nodeid, dbType and type. The two orders must
     * stay aligned or every node compares as changed.
     */
    protected String idNode(JsonObject obj){
        return obj.get("id").getAsString() + obj.get("group").getAsString() +
               obj.get("syncUrl").getAsString() + obj.get("externalId").getAsString() + 
               obj.get("schemaVersion").getAsString() + obj.get("created_at_nodeid").getAsString() +
               obj.get("dbType").getAsString() + obj.get("type").getAsString();
    }

    /**
     * Hashes the key with getMD5 so isDiffNode compares fixed-length 32-character hex strings.
     */
    protected String md5Node(Node obj){
        return getMD5(idNode(obj));
    }

    protected String md5Node(JsonObject obj){
        return getMD5(idNode(obj));
    }

    /**
     * Returns the stored password itself rather than a digest; isDiffNode compares it directly
     * with the JSON password.
     */
    protected String md5NodeSecurity(NodeSecurity obj){
        return obj.getNodePassword();
    }

    protected String md5NodeSecurity(JsonObject obj){
        return obj.get("password").getAsString();
    }

    /**
     * A null event action contributes an empty string; the boolean is appended as "true" or
     * "false".
     */
    protected String idNodeGroupLink(NodeGroupLink obj){
        return obj.getSourceNodeGroupId() + obj.getTargetNodeGroupId() + (obj.getDataEventAction() != null ? obj.getDataEventAction().getShortName() : "") + obj.isSyncConfigEnabled();
    }

    /**
     * Passing data_event_action through NodeGroupLinkAction.fromCode and getShortName puts the
     * JSON code into the same form the stored link yields, so equal actions give equal keys.
     */
    protected String idNodeGroupLink(JsonObject obj){
        return obj.get("sourceGroup_id").getAsString() + obj.get("targetGroup").getAsString() + NodeGroupLinkAction.fromCode(obj.get("data_event_action").getAsString()).getShortName() + obj.get("sync_config_enable").getAsBoolean();
    }

    protected String md5NodeGroupLink(NodeGroupLink obj){
        return getMD5(idNodeGroupLink(obj));
    }

    protected String md5NodeGroupLink(JsonObject obj){
        return getMD5(idNodeGroupLink(obj));
    }

    /**
     * Router key: id, source group, target group, type and expression. A router without a group
     * link contributes empty source and target, and a null expression contributes an empty string;
     * the target schema is not part of the key.
     */
    protected String idRouter(Router obj){
        String _source = (obj.getNodeGroupLink() != null ? obj.getNodeGroupLink().getSourceNodeGroupId() : "");
        String _target = (obj.getNodeGroupLink() != null ? obj.getNodeGroupLink().getTargetNodeGroupId() : "");
        return obj.getRouterId() + _source + _target + obj.getRouterType() + (obj.getRouterExpression() != null ? obj.getRouterExpression() : "");
    }

    /**
     * Reads expression directly, so the JSON must carry it; its parts line up field by field with
     * idRouter(Router).
     */
    protected String idRouter(JsonObject obj){
        return obj.get("router_id").getAsString() + obj.get("sourceGroup").getAsString() + obj.get("targetGroup").getAsString() + obj.get("type").getAsString() + obj.get("expression").getAsString();
    }

    protected String md5Router(Router obj){
        return getMD5(idRouter(obj));
    }

    protected String md5Router(JsonObject obj){
        return getMD5(idRouter(obj));
    }

    protected String idTrigger(Trigger obj){
        // Trigger key: id, source schema, source table and channel.
        return obj.getTriggerId() + obj.getSourceSchemaName() + obj.getSourceTableName() + obj.getChannelId();
    }

    protected String idTrigger(JsonObject obj){
        return obj.get("id").getAsString() + obj.get("schema").getAsString() + obj.get("table").getAsString() + obj.get("channel").getAsString();
    }

    protected String md5Trigger(Trigger obj){
        return getMD5(idTrigger(obj));
    }

    protected String md5Trigger(JsonObject obj){
        return getMD5(idTrigger(obj));
    }

    /**
     * isDiffTriggers only picks a stored trigger router whose trigger and router ids already equal
     * the JSON's, so the two keys agree for any found match; the comparison then turns on whether
     * a match exists.
     */
    protected String idTriggerRouter(TriggerRouter obj){
        return obj.getTriggerId() + obj.getRouterId();
    }

    /**
     * Expects trigger_id, which isDiffTriggers adds to the JSON object before calling this.
     */
    protected String idTriggerRouter(JsonObject obj){
        return obj.get("trigger_id").getAsString() + obj.get("router_id").getAsString();
    }

    protected String md5TriggerRouter(TriggerRouter obj){
        return getMD5(idTriggerRouter(obj));
    }

    protected String md5TriggerRouter(JsonObject obj){
        return getMD5(idTriggerRouter(obj));
    }

    /**
     * Stored-table key: schema, '-' and table, then both groups, transform point, both
     * schema/table pairs, update and delete actions, order and column policy, each appended
     * through its string form.
     */
    protected String idTransformTable(TransformTableNodeGroupLink obj){
        String _source = (obj.getNodeGroupLink() != null ? obj.getNodeGroupLink().getSourceNodeGroupId() : "");
        String _target = (obj.getNodeGroupLink() != null ? obj.getNodeGroupLink().getTargetNodeGroupId() : "");
        return obj.getSourceSchemaName()+'-'+obj.getSourceTableName() + _source + _target + obj.getTransformPoint() + obj.getSourceSchemaName() + obj.getSourceTableName() + obj.getTargetSchemaName() + obj.getTargetTableName() + obj.getUpdateAction() + obj.getDeleteAction() + obj.getTransformOrder() + obj.getColumnPolicy();
    }

    /**
     * JSON-side key: starts from transform_id and then follows the same sequence as the stored key
     * after its schema-table prefix.
     */
    protected String idTransformTable(JsonObject obj){
        return obj.get("transform_id").getAsString() + obj.get("sourcenodegroupId").getAsString() + obj.get("targetnodegroupId").getAsString() + obj.get("transformPoint").getAsString() + obj.get("sourceSchemaName").getAsString() + obj.get("sourceTableName").getAsString() + obj.get("targetSchemaName").getAsString() + obj.get("targetTableName").getAsString() + obj.get("updateAction").getAsString() + obj.get("deleteAction").getAsString() + obj.get("transform_order").getAsString() + obj.get("column_policy").getAsString();
    }

    protected String md5TransformTable(TransformTableNodeGroupLink obj){
        return getMD5(idTransformTable(obj));
    }

    protected String md5TransformTable(JsonObject obj){
        return getMD5(idTransformTable(obj));
    }

    /**
     * Column key: include-on database value, target and source names, pk flag, transform type,
     * expression and order.
     */
    protected String idTransformColumn(TransformColumn obj){
        return obj.getIncludeOn().toDbValue() + obj.getTargetColumnName() +
               obj.getSourceColumnName() + obj.isPk() + obj.getTransformType() +
               obj.getTransformExpression() + obj.getTransformOrder();
    }

    /**
     * pk is true only for the string "1", appended as "true" or "false" to line up with isPk();
     * e.g. include_on "*", target "id", source "cod", pk "1" start the key as "*idcodtrue".
     */
    protected String idTransformColumn(JsonObject obj){
        return obj.get("include_on").getAsString() + obj.get("target_column_name").getAsString() +
               obj.get("source_column_name").getAsString() + "1".equals(obj.get("pk").getAsString()) + obj.get("transformType").getAsString() +
               obj.get("transform_expression").getAsString() + obj.get("transform_order").getAsString();
    }

    protected String md5TransformColumn(TransformColumn obj){
        return getMD5(idTransformColumn(obj));
    }

    protected String md5TransformColumn(JsonObject obj){
        return getMD5(idTransformColumn(obj));
    }

    /**
     * True when the node is not stored, when its key hash differs, or when the security row for
     * its external id is missing or holds another password. A client entry is also true when the
     * local identity id is not this entry's id.
     */
    private boolean isDiffNode(JsonObject cfgNode) {
        String _id = cfgNode.get("id").getAsString();
        Node node = engine.getNodeService().findNode(_id);
        // Returning here also keeps the security lookup below from dereferencing a missing node.
        if (node == null) return true;

        boolean _diff_node = (node == null || !md5Node(node).equals(md5Node(cfgNode)));
        if(_diff_node && this.isDebugMessages()) {
            log.debug("-> comparacao node");
            log.debug(node != null ? idNode(node) : "null");
            log.debug(cfgNode != null ? idNode(cfgNode) : "null");
        }
        // Security is found by the stored node's external id, not the JSON's; a changed externalId
        // already shows up through the node key above.
        NodeSecurity nodeSec = engine.getNodeService().findNodeSecurity(node.getExternalId());
        boolean _diff_security = (nodeSec == null || !md5NodeSecurity(nodeSec).equals(md5NodeSecurity(cfgNode)));
        if (_diff_security && this.isDebugMessages()) {
            log.debug("-> comparacao security");
            log.debug(nodeSec != null ? md5NodeSecurity(nodeSec) : "null");
            log.debug(cfgNode != null ? md5NodeSecurity(cfgNode) : "null");
        }
        boolean _diff_identity = false;
        // Identity is checked only for client entries; a null identity id never equals the entry
        // id, so it counts as changed.
        if (cfgNode.get("type").getAsString().equals("client")) {
            String nodeIdentity = engine.getNodeService().findIdentityNodeId();
            _diff_identity = !cfgNode.get("id").getAsString().equals(nodeIdentity);
            if (_diff_identity && this.isDebugMessages()) {
                log.debug("-> comparacao security");
                log.debug(nodeIdentity != null ? nodeIdentity : "null");
                log.debug(cfgNode != null ? cfgNode.get("id").getAsString() : "null");
            }

        }

        return (_diff_node || _diff_security || _diff_identity);
    }   

    /**
     * Stops at the first mismatch by returning early inside the lambda, since forEach cannot
     * break; the flag lives in a BooleanContainer because lambda captures must be effectively
     * final. A missing stored link counts as a difference, and stored links absent from the JSON
     * are not examined.
     */
    private boolean isDiffNodeGroupLink(JsonObject node) {
        BooleanContainer _diff_node_group_link = new BooleanContainer(false);
        JsonArray nodeGroupLinks = node.getAsJsonArray("nodeGroupLinks");
        if (nodeGroupLinks != null) {
            nodeGroupLinks.forEach(element -> {
                if (_diff_node_group_link.getValue()) return;
                JsonObject nodeGroupLink = element.getAsJsonObject();
                NodeGroupLink ngl = engine.getConfigurationService()
                    .getNodeGroupLinkFor(nodeGroupLink.get("sourceGroup_id").getAsString(),
                            nodeGroupLink.get("targetGroup").getAsString(), false);
                _diff_node_group_link.setValue(ngl == null || !md5NodeGroupLink(ngl).equals(md5NodeGroupLink(nodeGroupLink)));
                if (_diff_node_group_link.getValue() && this.isDebugMessages()) {
                    log.debug("-> comparacao group link");
                    log.debug(ngl != null ? idNodeGroupLink(ngl) : "null");
                    log.debug(nodeGroupLink != null ? idNodeGroupLink(nodeGroupLink) : "null");
                }
            });
        }

        return _diff_node_group_link.getValue();
    }


    /**
     * Matches each JSON router to the first stored router with the same router_id; a missing or
     * differently hashed one marks a difference. Stored routers with no JSON counterpart are not
     * checked.
     */
    private boolean isDiffRoutes(JsonObject node, List<Router> routes) {

        BooleanContainer _diff_routes = new BooleanContainer(false);
        JsonArray routers = node.getAsJsonArray("routers");
        if (routers != null) {
            routers.forEach((element) -> {
                if (_diff_routes.getValue()) return;
                JsonObject router = element.getAsJsonObject();
                Optional<Router> rt = routes.stream().filter(r -> r.getRouterId().equals(router.get("router_id").getAsString())).findFirst();
                _diff_routes.setValue(rt == null || !rt.isPresent() || !md5Router(rt.get()).equals(md5Router(router)));
                if(_diff_routes.getValue() && this.isDebugMessages()){   
                    log.debug("-> comparacao rotas");
                    log.debug(rt != null && rt.isPresent() ? idRouter(rt.get()) : "null");
                    log.debug(router != null ? idRouter(router) : "null");
                }
            });
        } 

        return _diff_routes.getValue();

    }

    /**
     * Compares JSON triggers and their trigger routers against the stored trigger routers passed
     * in, taking each stored trigger from the trigger router that carries it.
     */
    private boolean isDiffTriggers(JsonObject node, List<TriggerRouter> trigger_routers) {
        
        BooleanContainer _diff_triggers = new BooleanContainer(false);
        BooleanContainer _diff_trigger_routers = new BooleanContainer(false);
        JsonArray triggers = node.getAsJsonArray("triggers");
        
        if (triggers != null) {
            triggers.forEach(e -> {
                if (_diff_triggers.getValue()) return;
                JsonObject trigger = e.getAsJsonObject();
                Optional<TriggerRouter> trg = trigger_routers.stream().filter(t -> t.getTriggerId().equals(trigger.get("id").getAsString())).findFirst();
                
                // A JSON trigger with no stored counterpart and no routers is skipped, matching
                // insereTrigger, which saves only triggers that have at least one trigger router.
                if(!(trg != null && trg.isPresent()) && 
                   !(trigger.has("triggerRouters") && trigger.getAsJsonArray("triggerRouters").size() != 0)) return;

                // Compares with the trigger of the first stored trigger router for this id; on a
                // mismatch this trigger's routers are not examined and the outer loop stops.
                _diff_triggers.setValue(trg == null || !trg.isPresent() || 
                    !md5Trigger(trg.get().getTrigger()).equals(md5Trigger(trigger)));

                if(_diff_triggers.getValue()) {
                    if (this.isDebugMessages()) {
                        log.debug("-> comparacao trigger");
                        log.debug(trg != null && trg.isPresent() ? idTrigger(trg.get().getTrigger()) : "null");
                        log.debug(trigger != null ? idTrigger(trigger) : "null");
                    }
                    return;
                }

                if(trigger.has("triggerRouters")) {
                    JsonArray triggerRouters = trigger.getAsJsonArray("triggerRouters");
                    if(triggerRouters.size() > 0) {
                        // Once a trigger-router difference is found, remaining triggers are still
                        // compared, but their routers are skipped.
                        if (_diff_trigger_routers.getValue()) return;
                        triggerRouters.forEach((triggerRouterObject) -> {
                            if (_diff_trigger_routers.getValue()) return;
                            JsonObject triggerRouter = triggerRouterObject.getAsJsonObject();
                            // Writes trigger_id into the caller's JSON, so the input object is
                            // changed; idTriggerRouter(JsonObject) depends on this member.
                            triggerRouter.addProperty("trigger_id", trigger.get("id").getAsString());
                            Optional<TriggerRouter> first = trigger_routers.stream().filter(t -> 
                                t.getTriggerId().equals(trigger.get("id").getAsString()) &&
                                t.getRouterId().equals(triggerRouter.get("router_id").getAsString())).findFirst();
                            TriggerRouter trt = null;
                            if (first.isPresent()) trt = first.get();
                            _diff_trigger_routers.setValue(
                                trt == null || !md5TriggerRouter(trt).equals(md5TriggerRouter(triggerRouter))
                            );
                            if (_diff_trigger_routers.getValue() && this.isDebugMessages()) {
                                log.debug("-> comparacao trigger rota");
                                log.debug(trt != null ? idTriggerRouter(trt) : "null");
                                log.debug(triggerRouter != null ? idTriggerRouter(triggerRouter) : "null");
                            }
                        });
                    } else {
                        // An empty triggerRouters array counts as a difference whenever the stored
                        // list is non-empty; the size checked is that of the whole list, not only
                        // this trigger's routers.
                        _diff_trigger_routers.setValue(trigger_routers.size() > 0);
                        if(_diff_trigger_routers.getValue() && this.isDebugMessages()){
                            log.debug("-> comparacao trigger rota");
                            log.debug("remote vazio");
                            log.debug("local não vazio");
                        }
                    }   
                }
            });
        }

        return (_diff_triggers.getValue() || _diff_trigger_routers.getValue());
    }

    /**
     * For each JSON transform table with a stored trigger router, compares its key with the first
     * matching stored table, then compares each of its columns. It returns true on the first table
     * or column difference.
     */
    private boolean isDiffTransformTables(JsonObject node, List<TransformTableNodeGroupLink> transform_tables) {

        BooleanContainer _diff_transform_table = new BooleanContainer(false);
        BooleanContainer _diff_transform_column = new BooleanContainer(false);

        JsonArray transform_table = node.getAsJsonArray("transform_table");
        
        if (transform_table != null) {
            transform_table.forEach(element -> {
                if (_diff_transform_table.getValue()) return;
                JsonObject tt = element.getAsJsonObject();
                String source_node_group_id = tt.get("sourcenodegroupId").getAsString();
                String target_node_group_id = tt.get("targetnodegroupId").getAsString();
                String transform_id = tt.get("transform_id").getAsString();
                // Router ids follow source-to-target naming, e.g. groups "store" and "server" give
                // "store-to-server"; insereTransformTable derives them the same way.
                String router_id = source_node_group_id + "-to-" + target_node_group_id;
                
                // Transforms with no trigger router under transform_id and this router id are
                // skipped here, just as insereTransformTable skips writing them, so they never
                // count as stale.
                if (engine.getTriggerRouterService().findTriggerRouterById(transform_id, router_id) == null) {
                    log.info("Ignorando tabela '" + tt.get("sourceTableName").getAsString() +
                             "' pois nao existe TriggerRouter para o source e target informados (" +
                             transform_id + "," + router_id + ")");
                    return;
                }

                // Stored tables are matched on group pair and source schema and table; only the
                // first match is hashed.
                List<TransformTableNodeGroupLink> trstbngl = transform_tables.stream().filter(t -> 
                    t.getNodeGroupLink().getSourceNodeGroupId().equals(source_node_group_id) &&
                    t.getNodeGroupLink().getTargetNodeGroupId().equals(target_node_group_id) &&
                    t.getSourceSchemaName().equals(tt.get("sourceSchemaName").getAsString()) &&
                    t.getSourceTableName().equals(tt.get("sourceTableName").getAsString())
                ).collect(Collectors.toList());
                
                _diff_transform_table.setValue(
                    trstbngl == null || trstbngl.isEmpty() || 
                    !md5TransformTable(tt).equals(md5TransformTable(trstbngl.get(0)))
                );
                
                if (_diff_transform_table.getValue() && this.isDebugMessages()) {
                    log.debug("-> comparacao tabelas");
                    log.debug(tt != null ? idTransformTable(tt) : "null");
                    log.debug(trstbngl.size() > 0 ? idTransformTable(trstbngl.get(0)) : "null");
                }
                
                // Returning on a table difference also guarantees trstbngl is non-empty when the
                // column loop reads trstbngl.get(0).
                if (_diff_transform_table.getValue()) return;

                if(tt.has("transform_column")) {
                    JsonArray transform_column = tt.getAsJsonArray("transform_column");
                    if (transform_column.size() > 0) {
                        transform_column.forEach(columnElement -> {
                            if (_diff_transform_column.getValue()) return;
                            JsonObject tc = columnElement.getAsJsonObject();
                            // Stored columns are looked up by target column name with include-on
                            // ALL; an unmatched column counts as changed.
                            TransformColumn trstc = trstbngl.get(0).getTransformColumn(tc.get("target_column_name").getAsString(), TransformColumn.IncludeOnType.ALL);
                            _diff_transform_column.setValue(
                                trstc == null || !md5TransformColumn(trstc).equals(md5TransformColumn(tc))
                            );
                            if (_diff_transform_column.getValue() && this.isDebugMessages()) {
                                log.debug("-> comparacao colunas");
                                log.debug(trstc != null ? idTransformColumn(trstc) : "null");
                                log.debug(tc != null ? idTransformColumn(tc) : "null");
                            }
                        });
                    }
                }

            });
        }

        return (_diff_transform_table.getValue() || _diff_transform_column.getValue());
        
    }

    /**
     * Client entries get every comparison. Other entries get only the node comparison, with every
     * other flag left false, so their routes never count as stale and their node flag reflects
     * isDiffNode alone.
     */
    private ConfigOutOfDateStats isConfigOutOfDate(JsonObject node, boolean isclientNode) {
        boolean _diffNode = false;
        boolean _diffNodeGroupLinks = false;
        boolean _diffTriggers = false;
        boolean _diffRoutes = false;
        boolean _diffTransformTables = false;

        try {
            // comparar nodo
            _diffNode = isDiffNode(node);

            // falha rápido
            if(!isclientNode) {
                boolean nodeOutOfDate = _diffNode || _diffNodeGroupLinks;
                boolean routesOutOfDate = _diffTriggers || _diffRoutes || _diffTransformTables;
                return new ConfigOutOfDateStats(nodeOutOfDate,routesOutOfDate);
            }

            // comparar links de grupos
            _diffNodeGroupLinks = isDiffNodeGroupLink(node);
            // comparar triggers
            List<TriggerRouter> _trigger_routers = engine.getTriggerRouterService().getTriggerRouters(false);
            _diffTriggers = isDiffTriggers(node, _trigger_routers);
            // comparar rotas
            List<Router> _routers = engine.getTriggerRouterService().getRouters();
            _diffRoutes = isDiffRoutes(node,_routers);
            // comparar transform
            List<TransformTableNodeGroupLink> _transform_tables = engine.getTransformService().getTransformTables(true);
            _diffTransformTables = isDiffTransformTables(node,_transform_tables);

        } catch (Exception e) {
            // Logged and rethrown unchanged; config logs it again before rethrowing.
            log.error(e.getMessage());
            throw e;
        }

        // Node staleness combines the node and group-link results; routes staleness combines
        // triggers, routers and transforms, which config uses to decide clearing and reinsertion.
        boolean nodeOutOfDate = _diffNode || _diffNodeGroupLinks;
        boolean routesOutOfDate = _diffTriggers || _diffRoutes || _diffTransformTables;
        return new ConfigOutOfDateStats(nodeOutOfDate,routesOutOfDate);
    }

    public void removeConfigMD5() {
        SymmetricConfigurator.log.info("Removendo MD5 da configuração");
        // Removes the row keyed by MD5_CONFIG_SINCRONIA; with no such row nothing changes.
        this.engine.getDatabasePlatform().getSqlTemplate().update("DELETE FROM ns.configuracoes where string_ini = ?", MD5_CONFIG_SINCRONIA_KEY);
        SymmetricConfigurator.log.info("MD5 da configuração removido");
    }

    /**
     * Deletes columns before transform tables and trigger routers before triggers, so rows that
     * name a transform or trigger id go before the rows they name. Routers, node groups and group
     * links are left in place.
     */
    public void clearConfig() {
        SymmetricConfigurator.log.info("Excluindo dados da configuração do sincronizador");
        this.engine.getDatabasePlatform().getSqlTemplate().update("DELETE FROM SYM_TRANSFORM_COLUMN");
        this.engine.getDatabasePlatform().getSqlTemplate().update("DELETE FROM SYM_TRANSFORM_TABLE");
        this.engine.getDatabasePlatform().getSqlTemplate().update("DELETE FROM SYM_TRIGGER_ROUTER ");
        this.engine.getDatabasePlatform().getSqlTemplate().update("DELETE FROM SYM_TRIGGER");
        SymmetricConfigurator.log.info("Dados da configuração do sincronizador excluídos");
    }


    /**
     * Updates an existing node in place, or creates it along with its node group. On both paths it
     * enables sync, overwrites every descriptive field and saves, then resets the node's security
     * row.
     */
    private void createNode(
        String nodeId, String nodeGroupId, String nodeSyncUrl, String externalId,
        String version, String symmetricVersion, String databaseVersion,
        String createdAtNodeId, String databaseType, String nodePwd, String nodeDeploymentType 
    ) throws Exception {

        Node node = engine.getNodeService().findNode(nodeId);
        boolean _new = node == null;
        if (node == null) {
            node = new Node(nodeId, nodeGroupId);
            // The group row is inserted only for a new node; the second argument is passed as
            // null.
            engine.getNodeService().insertNodeGroup(node.getNodeGroupId(), null);
        }
        node.setSyncUrl(nodeSyncUrl);
        node.setSyncEnabled(true);
        node.setDeploymentType(nodeDeploymentType);
        node.setExternalId(externalId);
        node.setSchemaVersion(version);
        node.setSymmetricVersion(symmetricVersion);
        // The config version is a fixed literal rather than a value from the JSON.
        node.setConfigVersion("3.9.16");
        node.setDatabaseVersion(databaseVersion);
        node.setCreatedAtNodeId(createdAtNodeId);
        node.setDatabaseType(databaseType);
        engine.getNodeService().save(node);

        // A client gets a node identity when the node was just created or no identity is stored
        // yet, so re-running config on a client that already has one inserts nothing.
        if (nodeDeploymentType.equals("client") && (_new || engine.getNodeService().findIdentityNodeId() == null)) {
            engine.getNodeService().insertNodeIdentity(node.getNodeId());
        }

        // Security rows are keyed by external id; the password is replaced, initial load and
        // registration are switched off, and both times are stamped with the current time.
        NodeSecurity nodeSecurity = engine.getNodeService().findOrCreateNodeSecurity(node.getExternalId());
        nodeSecurity.setNodePassword(nodePwd);
        nodeSecurity.setInitialLoadTime(new Date());
        nodeSecurity.setRegistrationTime(new Date());
        nodeSecurity.setInitialLoadEnabled(false);
        nodeSecurity.setRegistrationEnabled(false);
        engine.getNodeService().updateNodeSecurity(nodeSecurity);
        log.info(String.format("Informações do nó %s criadas/atualizadas.", nodeId));
    }

    /**
     * Saves one NodeGroupLink per JSON entry; data_event_action goes through
     * NodeGroupLinkAction.fromCode, and sync_config_enable must be a JSON boolean.
     */
    private void insereNodeGroupLink(JsonObject node) {
        JsonArray nodeGroupLinks = node.getAsJsonArray("nodeGroupLinks");
        if (nodeGroupLinks != null) {
            nodeGroupLinks.forEach(element -> {
                JsonObject nodeGroupLink = element.getAsJsonObject();
                NodeGroupLink ngl = new NodeGroupLink(
                    nodeGroupLink.get("sourceGroup_id").getAsString(),
                    nodeGroupLink.get("targetGroup").getAsString(),
                    NodeGroupLinkAction.fromCode(nodeGroupLink.get("data_event_action").getAsString())
                );
                ngl.setSyncConfigEnabled(nodeGroupLink.get("sync_config_enable").getAsBoolean());
                engine.getConfigurationService().saveNodeGroupLink(ngl);
            });
        }
    }

    /**
     * Binds each router to the link for its source and target groups, stores the expression as
     * given and turns source catalog/schema use on for every router.
     */
    private void insereRouters(JsonObject node) {
        JsonArray routers = node.getAsJsonArray("routers");
        if (routers != null) {
            routers.forEach(element -> {
                JsonObject router = element.getAsJsonObject();
                Router rota = new Router();
                String router_id = router.get("router_id").getAsString();
                String source_group = router.get("sourceGroup").getAsString();
                String target_node_group = router.get("targetGroup").getAsString();
                String router_type = router.get("type").getAsString();
                String router_exp = router.get("expression").getAsString();
                // An explicit JSON null becomes an empty string; the member itself must still
                // exist.
                String target_schema = router.get("target_schema_name").isJsonNull()? "": router.get("target_schema_name").getAsString();
                NodeGroupLink ngl = engine.getConfigurationService()
                        .getNodeGroupLinkFor(source_group, target_node_group, true);
                rota.setNodeGroupLink(ngl);
                rota.setRouterId(router_id);
                rota.setRouterType(router_type);
                rota.setRouterExpression(router_exp);
                rota.setTargetSchemaName(target_schema);
                rota.setUseSourceCatalogSchema(true);
                rota.setCreateTime(new Date());
                rota.setLastUpdateTime(new Date());
                engine.getTriggerRouterService().saveRouter(rota);
            });
        }
    }

    /**
     * Builds each Trigger from id, schema, table and channel, but saves it only when it has a
     * non-empty triggerRouters array. Each trigger router then links the saved trigger to the
     * router fetched by router_id, with its initial_load_order.
     */
    private void insereTrigger(JsonObject node) {
        JsonArray triggers = node.getAsJsonArray("triggers");
        if (triggers != null) {
            triggers.forEach(element -> {
                JsonObject trigger = element.getAsJsonObject();
                Trigger trg = new Trigger();
                String trigger_id = trigger.get("id").getAsString();
                engine.getTriggerRouterService().deleteTrigger(trg);
                trg.setTriggerId(trigger_id);
                trg.setSourceSchemaName(trigger.get("schema").getAsString());
                trg.setSourceTableName(trigger.get("table").getAsString());
                trg.setChannelId(trigger.get("channel").getAsString());
                trg.setLastUpdateTime(new Date());
                trg.setCreateTime(new Date());

                if(trigger.has("triggerRouters")) {
                    JsonArray triggerRouters = trigger.getAsJsonArray("triggerRouters");
                    if (triggerRouters.size() > 0) {
                        log.info("Inserindo Trigger " +  trigger_id);
                        engine.getTriggerRouterService().saveTrigger(trg);
                        triggerRouters.forEach((triggerRouterObject) -> {
                            JsonObject triggerRoute = triggerRouterObject.getAsJsonObject();
                            // The router must already be stored, which config ensures by running
                            // insereRouters first.
                            Router rt = engine.getTriggerRouterService().getRouterById(triggerRoute.get("router_id").getAsString());
                            TriggerRouter _tr = new TriggerRouter(trg, rt);
                            _tr.setInitialLoadOrder(triggerRoute.get("initial_load_order").getAsInt());
                            engine.getTriggerRouterService().saveTriggerRouter(_tr);
                        });
                    }
                }
            });
        }
    }

    private boolean isTargetNode(String source_node_group_id) {
        // True when the given group id appears in SymEnviromentFactory.getValidTargetNodes().
        return SymEnviromentFactory.getValidTargetNodes().contains(source_node_group_id);
    }

    /**
     * Requires a transform_table array; config calls this only when that member exists.
     */
    private void insereTransformTable(JsonObject node) {

        String group_id = node.get("group").getAsString();
        JsonArray transform_table = node.getAsJsonArray("transform_table");

        transform_table.forEach(element -> {
            JsonObject tt = element.getAsJsonObject();
            TransformTableNodeGroupLink ttngl = new TransformTableNodeGroupLink();
            
            String source_node_group_id = tt.get("sourcenodegroupId").getAsString();
            String target_node_group_id = tt.get("targetnodegroupId").getAsString();
            String transform_id = tt.get("transform_id").getAsString();
            String router_id = source_node_group_id + "-to-" + target_node_group_id;
            // MD5 hex of the node's own group and transform_id, with "2" appended before hashing
            // when the source group is a valid target node; e.g. group "store" and transform "t1"
            // hash "store-t1" or "store-t12". The same id goes on the table and on every column.
            String md5id = 
                isTargetNode(source_node_group_id) ? 
                    getMD5(group_id + "-" + transform_id + "2"):
                    getMD5(group_id + "-" + transform_id);

            // Skipped with a warning when no trigger router exists for transform_id and the
            // derived router id.
            if (engine.getTriggerRouterService().findTriggerRouterById(transform_id, router_id) != null) {
                ttngl.setTransformId(md5id);

                // Also requires a stored group link for the pair; the link is fetched a second
                // time to attach it.
                if(engine.getConfigurationService().getNodeGroupLinkFor(source_node_group_id, target_node_group_id, false) != null) {
                    NodeGroupLink ngl = engine.getConfigurationService().getNodeGroupLinkFor(source_node_group_id, target_node_group_id, false);
                    ttngl.setNodeGroupLink(ngl);
                    ttngl.setTransformPoint(TransformPoint.valueOf(tt.get("transformPoint").getAsString()));
                    ttngl.setSourceSchemaName(tt.get("sourceSchemaName").getAsString());
                    ttngl.setSourceTableName(tt.get("sourceTableName").getAsString());
                    ttngl.setTargetSchemaName(tt.get("targetSchemaName").getAsString());
                    ttngl.setTargetTableName(tt.get("targetTableName").getAsString());
                    ttngl.setUpdateAction(tt.get("updateAction").getAsString());
                    // valueOf throws IllegalArgumentException for names outside the enum, aborting
                    // config; updateAction is kept as a plain string.
                    ttngl.setDeleteAction(TargetDmlAction.valueOf(tt.get("deleteAction").getAsString()));
                    ttngl.setTransformOrder(tt.get("transform_order").getAsInt());
                    ttngl.setColumnPolicy(ColumnPolicy.valueOf(tt.get("column_policy").getAsString()));
                    
                    if(tt.has("transform_column")) {
                        JsonArray transform_column = tt.getAsJsonArray("transform_column");
                        transform_column.forEach(columnElement -> {
                            JsonObject tc = columnElement.getAsJsonObject();
                            TransformColumn trans_col = new TransformColumn();
                            trans_col.setTransformId(md5id);
                            trans_col.setTargetColumnName(tc.get("target_column_name").getAsString());
                            trans_col.setSourceColumnName(tc.get("source_column_name").getAsString());

                            trans_col.setPk("1".equals(tc.get("pk").getAsString()));

                            trans_col.setTransformExpression(tc.get("transform_expression").getAsString());
                            // transform_order is parsed from its string form, so a non-numeric
                            // value throws NumberFormatException.
                            trans_col.setTransformOrder(Integer.parseInt(tc.get("transform_order").getAsString()));
                            trans_col.setTransformType(tc.get("transformType").getAsString());

                            // Create and update times share one Date instance.
                            Date last_update_time = new Date();

                            trans_col.setLastUpdateTime(last_update_time);
                            trans_col.setCreateTime(last_update_time);
                            
                            ttngl.addTransformColumn(trans_col);
     
                        });
                    }
                    try{
                        // Saved together with its columns; on failure the error log names the
                        // source table before rethrowing.
                        engine.getTransformService().saveTransformTable(ttngl, true);
                    }
                    catch(Exception e){
                        log.error("Erro ao adicionar Transform Table para "+ ttngl.getFullyQualifiedSourceTableName());
                        throw e;
                    }
                   
                }else{
                    log.warn(String.format("Não existe NodeGroupLink para %s", router_id));
                }  

            } else {
                log.warn("Não Existe TriggerRouter para o source e target informados(" + transform_id + "," + router_id + ") ");
            }
        });
    }

    /**
     * Asks the trigger router service to sync triggers; config calls it after clearing a client's
     * configuration and once more at the end.
     */
    public void syncTriggers(){
        SymmetricConfigurator.log.info("Sincronizando triggers");
        this.engine.getTriggerRouterService().syncTriggers(); 
        SymmetricConfigurator.log.info("Triggers sincronizadas");
    }

    /**
     * Hex MD5 of the input's bytes in the platform default charset.
     */
    private String getMD5(String input) {
        try {
            if (md == null) {
                md = MessageDigest.getInstance("MD5");
            }
            byte[] messageDigest = md.digest(input.getBytes());
            // Convert byte array into signum representation
            BigInteger no = new BigInteger(1, messageDigest);
            // Convert message digest into hex value
            String hashtext = no.toString(16);
            // toString(16) drops leading zeros; e.g. a digest whose first byte is 0x0a yields 31
            // digits, and padding restores the fixed 32-character form.
            while (hashtext.length() < 32)
                hashtext = "0" + hashtext;
            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException(e);
        }
    }

}
