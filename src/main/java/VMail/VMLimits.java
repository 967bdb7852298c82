/*
 * Holds three configured maximums (mailboxes, messages per mailbox and a duration) and compares
 * two limit sets field by field.
 */
package VMail;

import java.io.Serializable;

public class VMLimits implements Serializable
{
    public int MaxCasillas;
    public int MaxMsgPorCasilla;
    public int MaxDuracionSect;
    
    public VMLimits(int maxc,int maxmsgc,int maxdur)
    {
        MaxCasillas=maxc;
        MaxMsgPorCasilla=maxmsgc;
        MaxDuracionSect=maxdur;
    }
    
    /**
     * True only when all three fields match.
     */
    public boolean equals(VMLimits l)
    {
        if(l.MaxCasillas!=this.MaxCasillas) return false;
        if(l.MaxMsgPorCasilla!=this.MaxMsgPorCasilla) return false;
        if(l.MaxDuracionSect!=this.MaxDuracionSect) return false;
        return true;
    }
}
