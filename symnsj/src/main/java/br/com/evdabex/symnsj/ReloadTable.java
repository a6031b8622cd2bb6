package br.com.evdabex.symnsj;

/**
 * Entidade com Schema e Table,
 * usado para representar tabelas de reloads e depedencias.
 */
class ReloadTable {

    private String schemaName;
    private String tableName;

    public ReloadTable(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    public String getSchema() {
        return this.schemaName;
    }

    public String getTable() {
        return this.tableName;
    }

    /**
     * Joins with a dot: schema "a", table "b" gives "a.b"; a null part prints as "null".
     */
    public String getFullname() {
        return this.schemaName + '.' + this.tableName;
    }
}
