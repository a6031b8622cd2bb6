/*
 * Tracks one table's reload for a router through PENDING, SCHEDULED and DONE, together with the
 * items it depends on. scheduleReload and doneReload enforce that order and throw from any other
 * starting state, while forceToDone skips the check. All three call notifyChanges, so an optional
 * listener sees each transition.
 */
package br.com.evdabex.symnsj;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Item da lista de Reloads com suas dependências.
 */
class ReloadItem {
    private ReloadTable table;
    private String routerId;
    private ReloadStatus status;
    private boolean isDependenciesLoaded;

    /**
     * Package-visible and returned as-is by getDependencies, so callers fill this list in place;
     * it starts empty.
     */
    List<ReloadItem> dependencies;
    
    private Consumer<ReloadItem> listener;

    public ReloadItem(ReloadTable table, String routerId){
        this.table = table;
        this.routerId = routerId;
        this.status = ReloadStatus.PENDING;
        this.isDependenciesLoaded = false;
        this.dependencies = new ArrayList<>();
    }

    public ReloadTable getTable(){
        return table;
    }

    public String getRouterId() {
        return routerId;
    }

    public ReloadStatus getStatus(){
        return status;
    }

    public List<ReloadItem> getDependencies() {
        return dependencies;
    }

    public boolean isDependenciesLoaded(){
        return isDependenciesLoaded;
    }

    public boolean isDone(){
        return this.status.equals(ReloadStatus.DONE);
    }

    /**
     * True for SCHEDULED or DONE, false only while PENDING.
     */
    public boolean isReloadScheduledOrInProgress(){
        return this.status.equals(ReloadStatus.SCHEDULED) || this.status.equals(ReloadStatus.DONE);
    }

    /**
     * Tests that every dependency is DONE, not merely scheduled; an empty list passes at once.
     */
    public boolean isAllDependenciesAreScheduled(){
        return this.dependencies.size() == 0 || dependencies.stream().allMatch(dep -> dep.isDone());
    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    public ReloadItem setListener(Consumer<ReloadItem> listener){
        this.listener = listener;
        return this;
    }

    public ReloadItem notifyChanges(){
        if(listener != null) {
            this.listener.accept(this);
        }
        return this;
    }

    public ReloadItem markAsDependenciesLoaded(){
        isDependenciesLoaded = true;
        return this;
    }

    /**
     * Allowed only from PENDING, so scheduling the same item twice throws
     * UnsupportedOperationException.
     */
    public ReloadItem scheduleReload(){
        if(!this.status.equals(ReloadStatus.PENDING)){
            throw new UnsupportedOperationException("Não é possível agendar um Reload em :" + this.status.name());
        }
        this.status = ReloadStatus.SCHEDULED;
        return notifyChanges();
    }

    /**
     * Allowed only from SCHEDULED; a PENDING item must be scheduled first or moved with
     * forceToDone.
     */
    public ReloadItem doneReload(){
        if(!this.status.equals(ReloadStatus.SCHEDULED)){
            throw new UnsupportedOperationException("Não é possível finalizar um Reload em :" + this.status.name());
        }
        this.status = ReloadStatus.DONE;
        return notifyChanges();
    }

    /**
     * Altera o status para DONE independente do status atual.
     */
    public ReloadItem forceToDone(){
        this.status = ReloadStatus.DONE;
        return notifyChanges();
    }
}
