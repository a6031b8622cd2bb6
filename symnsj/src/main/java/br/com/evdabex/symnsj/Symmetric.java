/*
 * Manages a replication node built on the SymmetricDS engine: it installs or removes its
 * configuration, turns sync on or off using a JSON config fetched through the API, and at start
 * schedules table reloads toward a target node. At start, reload commands from the API are merged
 * with any commands already stored in the ns.configuracoes table and written back. They are then
 * read, executed and deleted, so a start that fails keeps them for the next run. Before a table is
 * reloaded, its foreign-key parent tables that are also listed in the commands are reloaded,
 * recursively. The shared reloadSchedules map tracks each table's status by its full name and is
 * kept current through item listeners.
 */
package br.com.evdabex.symnsj;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jumpmind.db.sql.ISqlRowMapper;
import org.jumpmind.db.sql.Row;
import org.jumpmind.symmetric.ISymmetricEngine;
import org.jumpmind.symmetric.model.Node;
import org.jumpmind.symmetric.model.TableReloadRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Symmetric {

    final static Logger log = LoggerFactory.getLogger(Symmetric.class);
    private static final String COMANDOS_SINCRONIA = "COMANDOS_SINCRONIA";
    private ISymmetricEngine engine;
    private SymmetricConfigurator configurator;
    private EvdabexApi api;
    /**
     * Tables named by the current "reload" commands; loadDependencies keeps only dependencies
     * found in this list, so it must be assigned before any dependency loading.
     */
    private List<ReloadTable> reloads;
    /**
     * Status of each table keyed by its schema.table name; cleared at the start of every
     * reloadTables run and written both directly and by the onUpdateReloadItem listener.
     */
    private Map<String, ReloadStatus> reloadSchedules;
    private boolean debugMessages;
    protected boolean isDebugMessages() {
        return debugMessages;
    }
    protected String getTargetId() {
        // Resolved from the environment configuration for App.ENV on every call rather than
        // stored.
        SymEnvironment s = SymEnviromentFactory.getServiceEnviromment(App.ENV);
        return s.getTargetID();
    }
    public Symmetric(ISymmetricEngine engine, EvdabexApi api) {
        this.engine = engine;
        this.api = api;
        debugMessages = true;
        reloads = new ArrayList<>();
        reloadSchedules = new HashMap<>();
        configurator = new SymmetricConfigurator(engine);
    }
    public void install(boolean clean) throws Exception {
        // With clean set, the engine is uninstalled first so the configuration is applied to a
        // fresh install; install passes true as the second config flag where syncConfig and
        // activateSync pass false.
        if (clean)
            engine.uninstall();
        JsonObject jsonConfig = api.getSymmetricsJsonConfigFromService();
        configurator.config(jsonConfig, true);
        log.info("Instalação conluída.");
    }

    public void uninstall() {
        log.info("Iniciando desinstalação do Symmetric.");
        log.info("Removendo triggers.");
        // Order is triggers, then the stored configuration checksum, then the engine uninstall.
        engine.getTriggerRouterService().dropTriggers();        
        log.info("Triggers removidas.");
        configurator.removeConfigMD5();        
        engine.uninstall();        
        log.info("Desinstalação concluída.");
    }    

    public void start() throws Exception {        
        log.info("Iniciando o Symmetric.");
        log.info("Verificando se é necessário ativar ou desativar a sincronia.");
        // A BadRequestException from the API is taken to mean sync should be off, so an enabled
        // node is deactivated; any other exception leaves start. An already enabled node with a
        // reachable API is not reconfigured here.
        try {
            JsonObject jsonConfig = getJsonSyncConfig();
            if (!engine.getNodeService().findNode(engine.getNodeId()).isSyncEnabled()) {
                activateSync(jsonConfig);
            }                
        } catch (BadRequestException ex) {
            log.warn(ex.getMessage());
            if (engine.getNodeService().findNode(engine.getNodeId()).isSyncEnabled()) {                
                deactivateSync();
            }
        }        
        // The node is read again so this check sees the state after a possible activation or
        // deactivation.
        if (engine.getNodeService().findNode(engine.getNodeId()).isSyncEnabled()) {
            // Saving before reading merges new commands with stored ones; if reloadTables throws,
            // clearComandos is never reached and the commands stay stored for the next start.
            saveComandos(api.getReloadConfig());
            reloadTables(this.readComandos());
            this.clearComandos();                
            // PostgreSQL SHOW returns the session time zone; IDs are compared as plain strings, so
            // "UTC" against "GMT" is reported even though the offsets match. A mismatch is only
            // logged and start continues.
            String dbTimeZone = engine.getDatabasePlatform().getSqlTemplate().queryForString("SHOW timezone");
            String systemTimeZone = TimeZone.getDefault().getID();
            if (!dbTimeZone.equals(systemTimeZone)) {                
                log.error("Incompatibilidade de timezone: O timezone do banco de dados é " + dbTimeZone + " mas o timezone do sistema é " + systemTimeZone);                                  
            }            

            // The engine starts only after all reload batches have been created.
            engine.start();
            
        }  else {
            log.info("A sincronia está desabilitada e não será inicializada.");
        }
    }
    /**
     * Calls the API on every use; nothing is cached.
     */
    public JsonObject getJsonSyncConfig() throws Exception {
        
        log.info("Recuperando JSON de configuração da sincronia pela API.");
        return api.getSymmetricsJsonConfigFromService();

    }    
    /**
     * Reapplies the configuration without changing whether the node is enabled.
     */
    public void syncConfig() throws Exception {
        JsonObject jsonConfig = getJsonSyncConfig();
        log.info("Sincronizando configuração.");        
        configurator.config(jsonConfig, false);

    }

    public void activateSync(JsonObject jsonConfig) throws Exception {
        log.warn("Ativando a sincronia");
        // The node is enabled before the configuration is applied.
        configurator.habilitarNoDeSincronia();
        configurator.config(jsonConfig, false);
        log.warn("Sincronia foi ativada.");        
    }

    public void deactivateSync() {
        log.warn("Desativando a sincronia");
        // Reverse of activation: configuration cleared, triggers resynced to match it, then the
        // node disabled.
        configurator.clearConfig();
        configurator.syncTriggers();
        configurator.desabilitarNoDeSincronia();        
        log.warn("Sincronia foi desativada.");
    }    
    private void reloadTables(JsonArray comandosJson) throws Exception {

        // Null comes from readComandos when no row is stored.
        if (comandosJson !=  null) {
            log.info("Iniciando agendamento de reload.");        
            String target_id = getTargetId();
            Node sourceNode = engine.getNodeService().findIdentity();
            if (sourceNode == null) {
                // Throwing here skips clearComandos in start, so the stored commands remain.
                throw new Exception("Nó origem não foi encontrado para carga inicial!");
            }
            Node targetNode = engine.getNodeService().findNode(target_id);
            if (targetNode == null) {
                throw new Exception("Nó destino '" + getTargetId() + "' não foi encontrado para carga inicial!");
            }                
            
            
            // Built from the two group ids, e.g. groups "store" and "central" give
            // "store-to-central"; it must match router_id in SYM_TRIGGER_ROUTER for
            // getDependencies to return anything.
            String router_id = sourceNode.getNodeGroupId()+"-to-"+targetNode.getNodeGroupId();

            // Discards statuses from any earlier run so they do not count as done.
            loadPendingReloadRequests();
                        
            // Only elements whose "type" is "reload" are kept; each needs "type", "schema" and
            // "table", and a non-object element makes getAsJsonObject throw.
            reloads = StreamSupport.stream(comandosJson.spliterator(), false)
                .map(JsonElement::getAsJsonObject)                
                .filter(jsonObject -> jsonObject.get("type").getAsString().equals("reload"))
                .map(
                    jsonObject -> new ReloadTable(
                        jsonObject.get("schema").getAsString(),
                        jsonObject.get("table").getAsString()
                        )
                    )
                .collect(Collectors.toList());            

            // Dependencies are loaded up front and each initial status recorded; ascending sort by
            // dependency count schedules tables with fewer listed parents first, e.g. a table with
            // 0 before one with 2.
            List<ReloadItem> reloadsWithDependencies = reloads.stream()
                .map(
                    r -> {
                    ReloadItem ri = new ReloadItem(r, router_id).setListener(this::onUpdateReloadItem);
                    log.debug("Carregando dependências da tabela: " + ri.getTable().getFullname());
                    loadDependencies(ri);
                    reloadSchedules.put(r.getFullname(), ri.getStatus());
                    return ri;
                    }
                )    
                 .sorted((r1, r2) -> r1.getDependencies().size() - r2.getDependencies().size())                                              
                 .collect(Collectors.toList());
            
            
            // Not forced, so a table already scheduled or done through an earlier item's
            // dependency recursion is skipped.
            for(ReloadItem reloadItem : reloadsWithDependencies) {
                scheduleReload(target_id, sourceNode.getNodeId(), reloadItem, false);
            }

            log.debug("REPASSE TABELAS PENDENTES");
            log.debug("************************************************************************");
            // Any table not DONE after all scheduling is logged at error level by name.
            for(Map.Entry<String, ReloadStatus> table : reloadSchedules.entrySet()) {
                if (!table.getValue().equals(ReloadStatus.DONE)) {
                    log.error(table.getKey());
                }
            }
            log.debug("************************************************************************");
            
            log.info("Agendamento de reload concluído.");    
        } else {
            log.info("Não existem comandos a serem executados.");
        }                
    }
    private void saveComandos(JsonObject configJson) {
        // Stored commands are appended after the new ones in the API's own array; duplicates are
        // kept, so a command present in both appears twice.
        JsonArray comandosNovos = configJson.getAsJsonArray("comandos");
        JsonArray comandosAntes = readComandos();
        if(comandosAntes !=  null) {
            for (JsonElement comando : comandosAntes) {
                comandosNovos.add(comando);
            }
        }

        // With no commands, any existing row is left as it is.
        if (comandosNovos.size() == 0)
            return;

        Gson gson = new Gson();
        // Upsert on the configuracao column: the fixed key keeps a single row, whose valor is
        // replaced by the whole merged array.
        engine.getDatabasePlatform().getSqlTemplate().update("INSERT INTO ns.configuracoes (configuracao, string_ini, valor) " +
                                        "VALUES('de46bcbc-56c1-4a5c-9106-e9fc42a9bfd3',?,?) " +
                                        "ON CONFLICT (configuracao) DO UPDATE SET valor = EXCLUDED.valor;", COMANDOS_SINCRONIA, gson.toJson(comandosNovos));              

    }

    private JsonArray readComandos() {
        String valor = engine.getDatabasePlatform().getSqlTemplate().queryForString("SELECT valor FROM ns.configuracoes where string_ini = ?", COMANDOS_SINCRONIA);
        JsonArray result = null;

        // A null value means no stored row, and the method then returns null.
        if (valor != null) {            
            JsonParser parser = new JsonParser();
            // The stored value must be a JSON array, or getAsJsonArray throws.
            result = parser.parse(valor).getAsJsonArray();
        }

        return result;
    }

    private void clearComandos() {
        // Deletes by the same string_ini key that saveComandos writes and readComandos reads.
        engine.getDatabasePlatform().getSqlTemplate().update("DELETE FROM ns.configuracoes where string_ini = ?", COMANDOS_SINCRONIA);
    }    
    
    private void loadPendingReloadRequests() {
        // Only clears the status map.
        reloadSchedules.clear();
    }

    /**
     * Listener given to every ReloadItem, so status changes on any item, including dependency
     * copies, land in the shared map; both branches end with the same mapping.
     */
    private void onUpdateReloadItem(ReloadItem item) {
        String name = item.getTable().getFullname();
        if(reloadSchedules.containsKey(name)) {
            reloadSchedules.replace(name, item.getStatus());
        } else {
            reloadSchedules.put(name, item.getStatus());
        }
    }

    private void loadDependencies(ReloadItem item) {
        // Keeps foreign-key parents that are in reloads and are not the table itself; e.g. with
        // reloads {s.orders, s.customers} and orders referencing customers and itself, orders gets
        // [s.customers]. Each dependency is a new ReloadItem, so its status is shared only through
        // the map.
        item.dependencies = getDependencies(item.getTable().getFullname(), item.getRouterId())
            .stream()
            .filter(s -> reloads.stream().anyMatch(m -> m.getFullname().equals(s)) && !item.getTable().getFullname().equals(s))
            .map(s -> { 
                    // Expects "schema.table" with no dot inside either name.
                    String[] t = s.split("\\.");
                    return new ReloadItem(
                        new ReloadTable(t[0], t[1]), 
                        item.getRouterId()
                    ).setListener(this::onUpdateReloadItem);
            })
            .sorted((d1, d2) -> {
                // Puts dependencies in schema "ns" ahead of the rest; pairs where neither is in
                // "ns" compare equal.
                if (d1.getTable().getSchema().equals("ns") && d2.getTable().getSchema().equals("ns")) 
                    return 0;

                if (d1.getTable().getSchema().equals("ns")) 
                    return -1;

                return d2.getTable().getSchema().equals("ns") ? 2 : 0;
            })
            .collect(Collectors.toList());

        // Lets scheduleReload skip a second dependency query for this item.
        item.markAsDependenciesLoaded();                
    }

    private void scheduleReload(String targetNode, String sourceNode, ReloadItem reload, boolean force) {        
        //trava caso já exista o agendamento e não for forçado
        String fullTableName = reload.getTable().getFullname();
        String schemaName = reload.getTable().getSchema();
        String tableName = reload.getTable().getTable();
        
        // A table already scheduled or done is skipped unless force is set.
        if (!isReloadScheduledOrInProgress(fullTableName) || force) {
            log.info("Agendando: " + fullTableName);
            reload.scheduleReload();
            if (!force) {
                //carrega dependências para agendar antes do reload principal
                if (!reload.isDependenciesLoaded()) {
                    loadDependencies(reload);
                }    
                //Reload das dependências em múltiplas tentativas; a partir da terceira o reload é forçado
                if (reload.getDependencies().size() > 0) {
                    // Pass 1 recurses normally; from pass 2, unfinished "ns" dependencies get a
                    // direct batch and are forced done; from pass 3 children are forced past the
                    // scheduled check. For a table in "ns" only one pass runs, otherwise passes
                    // repeat until all dependencies are DONE in the map.
                    boolean force_children = false;
                    int i = 1;
                    do {
                        if (i > 2) {
                            force_children = true;
                        }                                               
                        log.debug("Tentando reload dependências " + fullTableName + " pela " + i + " vez.");
    
                        for (ReloadItem dependencia: reload.getDependencies()) {
                            // A dependency missing from the map counts as PENDING.
                            ReloadStatus child_status = reloadSchedules.containsKey(dependencia.getTable().getFullname()) 
                            ? reloadSchedules.get(dependencia.getTable().getFullname()) : ReloadStatus.PENDING;
                            if (!child_status.equals(ReloadStatus.DONE)) {    
                                log.debug("Tentando reload dependência: "+ fullTableName + "->" + dependencia.getTable().getFullname() + ", status: " + child_status.name() );
                                //Carga da ns dentro das dependências
                                if (i > 1 && dependencia.getTable().getSchema().equals("ns")) {
                                    createReloadBatch(targetNode, dependencia.getTable().getSchema(), dependencia.getTable().getTable());
                                    dependencia.forceToDone();
                                }
                                scheduleReload(targetNode, sourceNode, dependencia, force_children);                            
                            }    
                        }
                        i++;
                    } while (!reload.getTable().getSchema().equals("ns") && !isAllDependenciesAreDone(reload));                  
                                   
                }                                 

            }
            // Realiza o reload caso ainda não tenha sido concluído
            if (!isReloadDone(fullTableName)) {
                createReloadBatch(targetNode, schemaName, tableName);  
                reload.doneReload();                 
            }            
        }
    }

    private boolean isReloadScheduledOrInProgress(String tableName) {
        // DONE counts as well as SCHEDULED, so finished tables are not reloaded again.
        return reloadSchedules.containsKey(tableName) &&
            (reloadSchedules.get(tableName).equals(ReloadStatus.SCHEDULED) ||
            reloadSchedules.get(tableName).equals(ReloadStatus.DONE));
    }

    private boolean isReloadScheduled(String tableName) {
        return (
            reloadSchedules.containsKey(tableName) &&
            (reloadSchedules.get(tableName).equals(ReloadStatus.SCHEDULED))
        );                
    }

    private boolean isReloadDone(String tableName) {
        return (
            reloadSchedules.containsKey(tableName) &&
            (reloadSchedules.get(tableName).equals(ReloadStatus.DONE))
        );
    }

    /**
     * Names absent from the map fail the check; an empty list returns true.
     */
    private boolean isAllDependenciesAreScheduled(List<String> dependencies) {
        for (String dependency : dependencies) {
            if (
                reloadSchedules.containsKey(dependency) &&
                (reloadSchedules.get(dependency).equals(ReloadStatus.SCHEDULED))
            ) {
                continue;
            }   

            return false;
        }     
        return true;
    }    

    /**
     * An item with no dependencies returns true, ending the retry loop after one pass.
     */
    private boolean isAllDependenciesAreDone(ReloadItem item) {
        for (ReloadItem dep : item.getDependencies()) {
            String name = dep.getTable().getFullname();

            if (
                reloadSchedules.containsKey(name) &&
                (reloadSchedules.get(name).equals(ReloadStatus.DONE))
            ) {
                continue;
            }   

            return false;
        }     
        return true;
    }

    /**
     * Reads foreign keys (contype 'f') from the PostgreSQL catalogs, where source_table is the
     * referencing table and target_table the referenced one. It returns distinct referenced tables
     * of tableName that have a trigger on routerId whose id, with hyphens turned to dots, equals
     * schema.table; e.g. trigger_id "ns-cliente" matches "ns.cliente".
     */
    private List<String> getDependencies(String tableName, String routerId ) {
        return engine.getDatabasePlatform().getSqlTemplate().query(
        "WITH chaves AS ( " + 
        "	SELECT " + 
        "	stable_ns.nspname || '.' || stable.relname source_table, " +
        "	ttable_ns.nspname || '.' || ttable.relname target_table " +
        "	FROM pg_constraint fkeys " +
        "	JOIN pg_class stable ON (stable.oid = fkeys.conrelid) " + 
        "	JOIN pg_namespace stable_ns ON stable.relnamespace = stable_ns.oid " + 
        "	JOIN pg_class ttable ON (ttable.oid = fkeys.confrelid) " + 
        "	JOIN pg_namespace ttable_ns ON ttable.relnamespace = ttable_ns.oid " + 
        "	WHERE contype = 'f' " + 
        ") " +
        "SELECT distinct target_table " + 
        "FROM chaves " + 
        "JOIN SYM_TRIGGER_ROUTER trg ON ( " + 
        "replace(trg.trigger_id,'-','.') = chaves.target_table " + 
        "AND (trg.router_id = ?)) " + 
        "WHERE source_table =  ?",
        new ISqlRowMapper<String>() {
             public String mapRow(Row row) {
                return row.getString("target_table");
             }
        }, routerId, tableName);
    }
    
    private void createReloadBatch(String targetNode, String schema, String table) {
        // Creates the reload batch for this table toward targetNode through the engine's data
        // service.
        engine.getDataService().reloadTable(targetNode, null, schema, table);        
        // The log shows getTargetId(), which equals targetNode when called from reloadTables.
        log.info("Reload da table " + schema + "." + table + " efetuado. TargetId: " + getTargetId());           
    }
    
    private void createAndInsertReloadRequest(String targetNode, String sourceNode, String triggerId, String routerId ) {
        // A request on the "reload" channel that neither creates the table nor deletes rows first.
        TableReloadRequest reload_request = new TableReloadRequest();    
        reload_request.setTargetNodeId(targetNode);
        reload_request.setSourceNodeId(sourceNode);
        reload_request.setTriggerId(triggerId); 
        reload_request.setRouterId(routerId);
        reload_request.setChannelId("reload");
        reload_request.setCreateTable(false);
        reload_request.setDeleteFirst(false);
        engine.getDataService().insertTableReloadRequest(reload_request);
        log.info("Reload da tabela '" + triggerId + "' foi agendado para o Nó: " + targetNode);           
    }
}
