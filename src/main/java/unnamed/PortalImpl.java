package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * implementation of the portal section of the GeoShop server protocol, the receiving side of
 * PortalSession.
 *          possible request functions include:
 *          <ul>
 *          <li>connect
 *          <li>disconnect
 *          <li>upload (a file in chunks; a null chunk ends it)
 *          </ul>
 */
class PortalImpl extends UploadImpl {
    /**
     * part file -> id of the session writing it. A new session (a re-send) starts the part file
     * afresh.
     */
    private static Hashtable parts=new Hashtable();

    /**
     * Appends a chunk to <fname>.part in the upload folder; the null chunk renames it to fname,
     * so the loader only sees whole files.
     */
    public void upload(){
        String fname=(String)arguments.elementAt(0);
        byte[] buffer=(byte[])arguments.elementAt(1);
        String fdir=ConfigDB.getUploadDir(s.getUser().getName());
        try{
            File target=UploadImpl.uploadFile(fdir,fname);
            File part=UploadImpl.uploadFile(fdir,fname+".part");
            Integer id=new Integer(s.getID());
            if(buffer==null){
                parts.remove(part.getPath());
                if(!FileUtil.renameFTP(part.getPath(),target.getPath())){
                    throw new IOException("unable to rename "+part);
                }
                Log.message("portal upload of "+fname+" for user "+s.getUser().getName()+" done.");
            }else{
                FileOutputStream o=new FileOutputStream(part,id.equals(parts.get(part.getPath())));
                parts.put(part.getPath(),id);
                o.write(buffer);
                o.close();
            }
        }catch(Exception e){
            r.setError(INTERNAL_ERROR,"unable to create file "+fname+" in "+fdir);
        }
    }
}
