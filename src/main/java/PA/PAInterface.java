/*
 * Owners of PA edits receive PATChanged and MsgChanged; interface fields are implicitly static, so
 * all code shares one pair of arrays.
 */
package PA;

import VMail.PATConfig;
import VMail.PATMessage;

public interface PAInterface {
    public void PATChanged(int pat);
    public void MsgChanged(int pat,int msg);

        
    PATConfig pat_configs[] = new PATConfig[PATConfig.MAX_PA];
    PATMessage messages[][] = new PATMessage[PATConfig.MAX_PA][22];

}
