/*
 * Maps each ServiceEnviromment value to a fixed SymEnvironment of URL, target id and source node
 * group id, building a new instance on every call.
 */
package br.com.evdabex.symnsj;

import java.util.Arrays;
import java.util.List;

public class SymEnviromentFactory { 
    
    public static SymEnvironment getEnvPROD() {
        return new SymEnvironment("https://directory.example", "000", "target");
    }

    public static SymEnvironment getEnvQA() {
        return new SymEnvironment("https://dir-qa.example", "QA01", "QA");
    }

    public static SymEnvironment getEnvDEV() {
        return new SymEnvironment("https://dir-dev.example", "DEV01", "DEV");
    }

    /**
     * Holds the same three strings that the three environments pass as source node group id; the
     * returned list is fixed-size.
     */
    public static List<String> getValidTargetNodes() {
        return Arrays.asList("target", "QA", "DEV");
    }


    public static SymEnvironment getServiceEnviromment(ServiceEnviromment env) {
        switch(env) {
            case DEV: return SymEnviromentFactory.getEnvDEV();
            case QA: return SymEnviromentFactory.getEnvQA();
            case PROD: return SymEnviromentFactory.getEnvPROD();

            // Reached only by a constant not listed above, and such values get PROD.
            default: return SymEnviromentFactory.getEnvPROD();
        }
    }

}
