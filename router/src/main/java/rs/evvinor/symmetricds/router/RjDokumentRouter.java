/*
 * Routes each captured row to at most one node by reading its OZNRJ column and looking that value
 * up in a map parsed from the router expression. The map is parsed once per router id and kept in
 * the routing context's cache, so later rows in the same context reuse it. The engine must be
 * injected through setSymmetricEngine before routing, because its dialect is needed to read the
 * row's column values. A null result means the row goes to no node.
 */
package rs.evvinor.symmetricds.router;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jumpmind.symmetric.ISymmetricEngine;
import org.jumpmind.symmetric.ext.ISymmetricEngineAware;
import org.jumpmind.symmetric.model.DataMetaData;
import org.jumpmind.symmetric.model.Node;
import org.jumpmind.symmetric.model.Router;
import org.jumpmind.symmetric.model.TriggerRouter;
import org.jumpmind.symmetric.route.AbstractDataRouter;
import org.jumpmind.symmetric.route.IDataRouter;
import org.jumpmind.symmetric.route.SimpleRouterContext;

public class RjDokumentRouter extends AbstractDataRouter implements IDataRouter, ISymmetricEngineAware {
	 /**
	  * Prefix for context-cache keys; the router id is appended so routers with different
	  * expressions keep separate maps.
	  */
	 static final String EXPRESSION_KEY = String.format("%s.Expression.", RjDokumentRouter.class.getName());

	private ISymmetricEngine engine;

	@Override
	public void setSymmetricEngine(ISymmetricEngine engine) {
		this.engine = engine;
	}
	 
	@Override
	public Set<String> routeToNodes(SimpleRouterContext routingContext, DataMetaData dataMetaData, Set<Node> nodes, boolean isInitialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
		Set<String> nodeIds = null;
		
        Map<String, String> expressions = getExpressions(triggerRouter.getRouter(), routingContext);
		
		Map<String, String> columnValues = getDataMap(dataMetaData, engine.getSymmetricDialect());

        // A blank or absent value stops routing with null.
        String rj = columnValues.get("OZNRJ");
        if (StringUtils.isBlank(rj)) {
            return null;
        }
        
        // An unmapped value gives null, which no node id equals, so nothing is added and null is
        // returned.
        String nid = expressions.get(rj);

        if (columnValues != null) {
            // Only a node among the candidates can be chosen, and the loop stops at the first
            // match.
            for (Node node : nodes) {
                if (node.getNodeId().equals(nid)) {
                    nodeIds = addNodeId(node.getNodeId(), nodeIds, nodes);
                    break;
                }
            }
        }
		  
		return nodeIds;
	}

protected Map<String, String> getExpressions(Router router,
			SimpleRouterContext context) {
		final String KEY = new StringBuilder(EXPRESSION_KEY)
				.append(router.getRouterId()).toString();
        @SuppressWarnings("unchecked")
		Map<String, String> rjmap = (Map<String, String>) context
                .getContextCache().get(KEY);
        // Within one context the expression is parsed only once, so a changed expression takes
        // effect only in a new context.
        if (rjmap == null) {
            rjmap = parse(router.getRouterExpression());
            context.getContextCache().put(KEY, rjmap);
        }

        return rjmap;

	}

    // Parses an expression of the form "rj1=nodeId1;rj2=nodeId2"
    protected Map<String, String> parse(final String routerExpression) {
        Map<String, String> rjmap = new HashMap<String, String>();
        
        if (!StringUtils.isBlank(routerExpression)) {
            // For example, "A=n1;;B=n2" gives A to n1 and B to n2, and the empty token between
            // them is skipped.
            String[] expTokens = routerExpression.split(";");
            if (expTokens != null) {
				for (String t: expTokens) {
					if (StringUtils.isBlank(t)) { 
						continue; 
					}
					String[] tokens = t.split("=");
			            // Exactly one '=' is required: "A=n1=x" splits into three parts and "A="
			            // into one, since trailing empty strings are dropped, so both are logged
			            // and ignored. A repeated key keeps its last value.
			            if (tokens.length == 2) {
			                rjmap.put(tokens[0], tokens[1]);
			            } else {
				                final String msg =  
			                        "The provided rj-dokument map expression was invalid: {}.  The full expression is {}.";
			                    log.warn(msg, t, routerExpression);
			            }
			    }
            }
        } else {
            // A blank expression gives an empty map, so no row is routed.
            final String msg =  
                "The provided rj-dokument map expression was invalid: {}.  The full expression is {}.";
            log.warn(msg, routerExpression, routerExpression);
        }
            	
        return rjmap;
    }    
    
}
