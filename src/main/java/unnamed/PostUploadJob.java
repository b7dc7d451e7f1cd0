/*
 * Runs a processing script on a file a user has uploaded, after copying that file into the job's
 * temp dir at construction. execute first builds an option map from the service options and server
 * settings. It then runs the pre-upload, main and post-upload scripts through
 * ICSServerDB.executeFirstService, stopping at the first non-zero status. Only format, input file
 * name and service options are serialized; the option map is rebuilt on each execute.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Hashtable;

public class PostUploadJob extends Job{
    /**
     * format is the upload format, inputfile the file name under the job's temp dir, sopt the
     * service options passed in.
     */
    private String format=null;
    private String inputfile=null;
    private Hashtable sopt=null;
    /**
     * Filled by setOptions during execute; stays null until then.
     */
    private Map options=null;

    public PostUploadJob(String user,String format,String tdir,String inputfile,Hashtable sopt){
        create(user);

        this.format=format;
        this.inputfile=inputfile;
        this.sopt=sopt;

        // The size comes from the source file in tdir, before the copy.
        this.inputsize=FileUtil.getFileSize(tdir+"/"+inputfile);

        FileUtil.copyFile(tdir+"/"+inputfile,getTempDir()+"/"+inputfile);

        setService((String)sopt.get("service"));
        setInfo("post_upload "+format+" for "+inputfile+" (size="+inputsize+", description="+getDescription(sopt)+")");
    }


    /**
     * The script comes from the service's pre_upload option, else the global PRE_UPLOAD option.
     * When neither exists, or options is not built yet, it returns 0, which lets execute go on.
     */
    private int executePreUpload(){
        String pre_upload_script=(String)sopt.get("pre_upload");
        if(pre_upload_script==null){
            pre_upload_script=ConfigDB.getOption("PRE_UPLOAD");
        }
        if(pre_upload_script==null){
            return 0;
        }
        if(options==null){
            return 0;
        }
        // The one options map serves all three stages, so each stage's script entry replaces the
        // previous one.
        options.put("script",pre_upload_script);
        return ICSServerDB.executeFirstService(this,getUser(),options);
    }

    private void setOptions(){
        options=new Map(100);
        // Service options go in first and the computed entries below are added on top.
        Util.mergeHashtables(options,sopt);
        String ifile=getTempDir()+"/"+inputfile;

        // The model entry is added only for the itf format, read from the copied input file.
        if(format.equals("itf")){
            options.put("model",ITFUtil.getModel(ifile));
        }
        options.put("input",ifile);
        options.put("input_file",FileUtil.getFileName(inputfile));
        options.put("upload_dir",ConfigDB.getUploadDir(getUser()));
        options.put("input_dir",ConfigDB.getPoolDir());
        options.put("view_dir",ConfigDB.getLayersDir());
        options.put("user",getUser());
        IServerUser u=UserDB.getUser(getUser());
        // prefix is set to an empty string when the user is unknown or has no prefix, so the key
        // is present in every case.
        if(u!=null){
            if(u.getPrefix()!=null){
                options.put("prefix",u.getPrefix());
            }else{
                options.put("prefix","");
            }
        }else{
            options.put("prefix","");
        }
        options.put("server",ConfigDB.getHost());
        options.put("server_port",""+ConfigDB.getHTTPPort());
        options.put("server_url",ConfigDB.getHostURL());

    }

    /**
     * Needs setOptions to have run first; with options still null the put throws
     * NullPointerException.
     */
    public int executeMain(){
        options.put("script",sopt.get("script"));
        return ICSServerDB.executeFirstService(this,getUser(),options);
    }
    private int executePostUpload(){
        String post_upload_script=(String)sopt.get("post_upload");
        if(post_upload_script==null){
            post_upload_script=ConfigDB.getOption("POST_UPLOAD");
        }
        if(post_upload_script==null){
            return 0;
        }
        if(options==null){
            return 0;
        }
        options.put("script",post_upload_script);
        return ICSServerDB.executeFirstService(this,getUser(),options);
    }

    public int execute(){
        int status;
        String copy_log;

        copy_log=(String)sopt.get("copy_log");
        if(copy_log!=null){
            // A copy_log value starting with a backslash is taken as relative to the root dir,
            // e.g. \logs\a.log becomes the root dir followed by \logs\a.log; any other value is
            // used as given.
            if(copy_log.startsWith("\\")){
                setLogCopy(ConfigDB.getRootDir()+copy_log);
            }else{
                setLogCopy(copy_log);
            }
        }

        // Options must be built before the stages; the pre- and post-upload stages return 0
        // without running while options is null.
        setOptions();

        status=executePreUpload();
        if(status==0){
            status=executeMain();
        }
        if(status==0){
            status=executePostUpload();
        }

        return(status);
    }
    public void stop(){
        Log.message("stopping post_upload job "+getId()+" ...");
        // Running services are stopped before the state is set to 1.
        stopAllServices();
        setState(1);
        Log.message("post_upload job "+getId()+" stopped.");
    }


// serialization code
    public PostUploadJob(){}
    public void jobWriteTo(SerialOutputStream o){
        o.write2("format",format);
        o.write2("input",inputfile);
        o.write2("sopt",sopt);
    }
    /**
     * Reads name/value pairs until a "}" token or the end of the stream; options are not restored
     * and get rebuilt by execute.
     */
    public void jobReadFrom(SerialInputStream i){
        String t;

        while(true){
            t=i.readNextToken();
            if(t==null || t.compareTo("}")==0){
                break;
            }
            if(t.compareTo("format")==0){
                format=(String)i.read();
            }else if(t.compareTo("input")==0){
                inputfile=(String)i.read();
            }else if(t.compareTo("sopt")==0){
                sopt=(Hashtable)i.read();
            }
        }
    }
}
