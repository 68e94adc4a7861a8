/*
 * Maps a pair of completion code and reason code from a put, get, connect or close operation to
 * one of five action codes, 0 to 4. The accessors expose those codes by name. Each mapping method
 * branches first on the completion code and then, where needed, on the reason code. Completion
 * code -1 always yields endThread. Any completion code outside -1, 0, 1 and 2 keeps the initial
 * ignore. The class holds no state beyond the constants, so one instance can serve every caller.
 */
package com.braledex.sys.worker;

public class MqExHandling {

    /**
     * Action codes returned by every mapping method. The fields are package-private, so code
     * elsewhere reads them through the public accessors below.
     */
    final int ignore         = 0;    
    final int ignoreRetry    = 1;
    final int logIgnore      = 2;
    final int endThread      = 3;
    final int logAction      = 4;
    
    /**
     * Callers compare a mapping result with these accessors rather than with literal numbers, e.g.
     * getPutAction(2, 2047) == LogIgnore().
     */
    public int Ignore() {
        return ignore;
    }
    
    public int IgnoreRetry() {
        return ignoreRetry;
    }
    
    public int LogIgnore() {
        return logIgnore;
    }    
    
    public int EndThread() {
        return endThread;
    }    
    
    public int LogAction() {
        return logAction;
    }     
    
    // Maps a put completion/reason code pair to an action
    public int getPutAction(int completeCode, int reasonCode) {
        // Default ignore
        int action = ignore;
        
        // For completion code 2, unlisted reasons fall to the default endThread, so only the
        // logIgnore and logAction cases are milder. For example, (2, 2047) gives 2, (2, 2048)
        // gives 4, and (2, 1234) gives 3.
        if (completeCode == 2) {
            switch (reasonCode) {
                case 2009   : action = endThread;
                    break;
                case 2024   : action = endThread; 
                    break;
                case 2035   : action = endThread; 
                    break;
                case 2039   : action = endThread;
                    break;
                case 2047   : action = logIgnore;
                    break;
                case 2048   : action = logAction;
                    break;
                case 2053   : action = logIgnore;
                    break;
                case 2056   : action = logIgnore;
                    break;
                case 2072   : action = logAction;
                    break;                 
                case 2161   : action = endThread;
                    break;                 
                case 2162   : action = endThread;
                    break; 
                case 2185   : action = logAction;
                    break;
                case 2232   : action = logAction;
                    break; 
                case 2245   : action = logAction;
                    break;
                case 2255   : action = logIgnore;
                    break;                            
                case 2308   : action = logAction;
                    break;
                case 2343   : action = endThread;
                    break; 
                case 2546   : action = endThread;
                    break;
                case 2547   : action = endThread;
                    break;  
                case 2548   : action = endThread;
                    break;
                case 2556   : action = endThread;
                    break;     
                default : action = endThread;
                    break;
            }     
        }
        else if (completeCode == 0) {
            // Completion code 0 returns ignore whatever the reason code; the switch has only a
            // default case.
            switch (reasonCode) {
                default : action = ignore;
                    break;
            }     
        }
        else if (completeCode == -1) {
            // Ends the thread without looking at the reason code.
            action = endThread;  
        }   
        else if (completeCode == 1) {
            // For completion code 1 the default is logIgnore. Reason 2185 raises it to logAction
            // and 2544 lowers it to ignore, so (1, 2544) gives 0 and (1, 2245) gives 2.
            switch (reasonCode) {
                case 2185 : action = logAction;
                    break;                 
                case 2245 : action = logIgnore;
                    break;                      
                case 2544 : action = ignore;
                    break;                   
                default : action = logIgnore;
                    break;
            }     
        }        
        
        // A completion code matching no branch, such as (5, 2009), returns the initial ignore, 0.
        return action;
    }     
    

    // Maps a get completion/reason code pair to an action
    public int getGetAction(int completeCode, int reasonCode) {
        // Default ignore
        int action = ignore;
        
        // Mirrors the put map for completion code 2 with a different reason list. Here 2016, 2033
        // and 2518 map to ignore, so (2, 2033) returns 0 while an unlisted reason returns
        // endThread.
        if (completeCode == 2) {
            switch (reasonCode) {
                case 2016   : action = ignore;
                    break;                
                case 2024   : action = endThread;
                    break;
                case 2033   : action = ignore;
                    break;  
                case 2035   : action = endThread;
                    break;
                case 2037   : action = endThread;
                    break;
                case 2072   : action = logAction;
                    break;
                case 2090   : action = logAction;
                    break;                 
                case 2161   : action = endThread;
                    break;
                case 2162   : action = endThread;
                    break;
                case 2232   : action = logAction;
                    break;                              
                case 2245   : action = logAction;
                    break;
                case 2255   : action = logIgnore;
                    break;                    
                case 2308   : action = logAction;
                    break;
                case 2457   : action = logAction;
                    break;
                case 2518   : action = ignore;
                    break;
                case 2546   : action = endThread;
                    break;
                case 2547   : action = endThread;
                    break;                    
                case 2548   : action = endThread;
                    break;
                case 2556   : action = endThread;
                    break;
                case 6106   : action = logAction;
                    break;
                default : action = endThread;
                    break;
            }     
        }
        else if (completeCode == 0) {
            switch (reasonCode) {
                default : action = ignore;
                    break;
            }     
        }
        else if (completeCode == -1) {
           action = endThread;  
        }   
        else if (completeCode == 1) {
            // For completion code 1 the default is logIgnore. Reasons 2033, 2494 and 2544 give
            // ignore, and 2119, 2245 and 2521 give logIgnore explicitly.
            switch (reasonCode) {
                case 2033 : action = ignore;
                    break;                   
                case 2119 : action = logIgnore;
                    break;
                case 2245 : action = logIgnore;
                    break;  
                case 2494 : action = ignore;
                    break;                        
                case 2521 : action = logIgnore;
                    break;
                case 2544 : action = ignore;
                    break;                        
                default : action = logIgnore;
                    break;
            }     
        }           
        
        // As in the put map, completion codes outside -1, 0, 1 and 2 return 0.
        return action;
    }         
    
    /**
     * This is the only map that can return ignoreRetry: (1, 2544) gives 1. It also ends the thread
     * for a completion code 1 pair, (1, 2371).
     */
    public int getConnAction(int completeCode, int reasonCode) {
        // Default ignore
        int action = ignore;
        
        // With completion code 2, every listed reason except 2555 yields endThread, and so does
        // the default; (2, 2555) is the one pair that gives logAction.
        if (completeCode == 2) {
            switch (reasonCode) {
                case 2009   : action = endThread;
                    break;
                case 2025   : action = endThread;
                    break;                    
                case 2035   : action = endThread;
                    break;
                case 2394   : action = endThread;
                    break;
                case 2161   : action = endThread;
                    break;
                case 2162   : action = endThread;
                    break;
                case 2343   : action = endThread;
                    break;                    
                case 2401   : action = endThread;
                    break;        
                case 2402   : action = endThread;
                    break;  
                case 2538   : action = endThread;
                    break;
                case 2540   : action = endThread;
                    break;  
                case 2546   : action = endThread;
                    break;
                case 2547   : action = endThread;
                    break;
                case 2548   : action = endThread;
                    break;
                case 2555   : action = logAction; 
                    break;  
                case 2556   : action = endThread;
                    break;
                case 2570   : action = endThread;
                    break;                    
                default : action = endThread;
                    break;
            }     
        }
        else if (completeCode == 0) {
            switch (reasonCode) {
                default : action = ignore;
                    break;
            }     
        }
        else if (completeCode == -1) {
           action = endThread;  
        }   
        else if (completeCode == 1) {
            // Reasons 2391, 2396, 2371 and 2544 are handled specially; 2552 and all other reasons
            // give logIgnore.
            switch (reasonCode) {    
                case 2391 : action = ignore;
                    break;
                case 2396 : action = logAction;
                    break;                
                case 2371 : action = endThread;
                    break;
                case 2544 : action = ignoreRetry;
                    break; 
                case 2552 : action = logIgnore;
                    break;
                default : action = logIgnore;
                    break;
            }     
        }        
        
        // Unmatched completion codes return ignore, 0.
        return action;
    }     
    
    /**
     * Used for close results. Completion code 2 ends the thread unless the reason is 2517, which
     * gives logAction.
     */
    public int getCloseAction(int completeCode, int reasonCode) {
        // Default ignore
        int action = ignore;
        
        if (completeCode == 2) {
            switch (reasonCode) {
                case 2546   : action = endThread;
                    break;
                case 2547   : action = endThread;
                    break;
                case 2548   : action = endThread;
                    break;
                case 2556   : action = endThread;
                    break;
                case 2517   : action = logAction;
                    break;                    
                default : action = endThread;
                    break;
            }     
        }
        else if (completeCode == 0) {
            switch (reasonCode) {
                case 2545   : action = endThread;
                    break;                
                default : action = ignore;
                    break;
            }   
            action = endThread;
        }
        else if (completeCode == -1) {
            action = endThread;  
        }   
        else if (completeCode == 1) {
            // This branch reverses the pattern of the other maps for completion code 1: the
            // default is endThread, and only 2458 gives logAction. So (1, 2458) returns 4, while
            // (1, 2544) returns 3.
            switch (reasonCode) {    
                case 2458 : action = logAction;
                    break;                
                case 2544 : action = endThread;
                    break;              
                default : action = endThread;
                    break;
            }     
        }        
        
        // Completion codes outside -1, 0, 1 and 2 still fall through to the initial ignore here.
        return action;
    }         
}
