package PA;

import VMail.PATConfig;
import VMail.PATMessage;

public interface PAInterface {
    public void PATChanged(int pat);
    public void MsgChanged(int pat,int msg);

        
    PATConfig pat_configs[] = new PATConfig[4];
    PATMessage messages[][] = new PATMessage[4][22];

}
