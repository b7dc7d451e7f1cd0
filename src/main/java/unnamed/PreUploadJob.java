/*
 * Moves an uploaded file into the job's temp dir under a chosen name and runs the first service
 * configured for its format. execute rereads the format extension and service options from the
 * format map, since only that map and the file name are serialized. It then builds options from
 * global and service settings and runs pre-upload, main and post-upload scripts in order, stopping
 * at the first non-zero status. After all three succeed, the file is handed to Loader.formatJob. A
 * failed main stage emails the user when an address is set.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.util.Hashtable;

public class PreUploadJob extends Job{
    /**
     * Holds the target name fname, not the name in the input dir, and executeMain may change it to
     * another file in the temp dir.
     */
    private String inputfile=null;
    /**
     * Format description map: its extension key gives the format, and FormatDB derives the first
     * service and its options from it.
     */
    private Hashtable formatm=null;
    private Map options;
    private String model=null;
    private Hashtable sopt;
    private String format=null;

    public PreUploadJob(String user,String inputdir,String inputfile,String fname,Hashtable formatm){
        create(user);

        this.inputfile=fname;

        this.formatm=formatm;
        this.format=(String)formatm.get("extension");

        sopt=FormatDB.getFirstServiceOptions(formatm);

        // The size is read from the source path in inputdir, before moveToTempDir is called with
        // that path.
        this.inputsize=FileUtil.getFileSize(inputdir+"/"+inputfile);

        setInfo("pre_upload "+format+" for "+fname+" (size="+inputsize+", description="+getDescription(sopt)+")");
        setService(FormatDB.getFirstService(formatm));

        // Runs last, after info and service are set from the format map.
        moveToTempDir(inputdir,inputfile,fname);
    }

    /**
     * Like the other stages it returns 0 when no script is configured or options are not built.
     * Unlike executeMain, it names the format's first service explicitly through executeService.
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
        options.put("script",pre_upload_script);
        return ICSServerDB.executeService(this,FormatDB.getFirstService(formatm),getUser(),options);
    }
    public void email(){
        String email=null;
        IServerUser usr=UserDB.getUser(getUser());
        if(usr!=null){
            Hashtable prefs=usr.getPreferences();
            if(prefs!=null){
                // upload.email wins over order.email; an address that is blank after trimming
                // sends nothing.
                email=(String)prefs.get("upload.email");
                if(email==null){
                    email=(String)prefs.get("order.email");
                }
            }
        }

        if(email!=null && !email.trim().equals("")){
            String email_file=getTempDir()+"/email.txt";
            Hashtable email_opts=new Hashtable(10);
            email_opts.put("inputfile",inputfile);

            // The error template is filled in with the input file name into email.txt in the temp
            // dir, and that file is then sent as the message.
            FilePreprocessor.process(ConfigDB.getTemplateDir()+"/de/upload_error_email",email_file,email_opts);
            GeoShopServer.app.sendEMail(email,ConfigDB.getAppliName()+": upload of "+inputfile,email_file);
        }
    }

    private void setOptions(){
        String ifile=getTempDir()+"/"+inputfile;

        if(format.equals("itf")){
            model=ITFUtil.getModel(ifile);
        }

        options=new Map(100);
        Hashtable gopt=ConfigDB.getOptions();
        // Global options are merged first and service options after them, then the computed
        // entries below are added.
        Util.mergeHashtables(options,gopt);
        Util.mergeHashtables(options,sopt);

        ifile=getTempDir()+"/"+inputfile;
        model=null;

        if(format.equals("itf")){
            model=ITFUtil.getModel(ifile);
            options.put("model",model);
        }
        options.put("input",ifile);
        options.put("input_file",FileUtil.getFileName(inputfile));
        // output points at the input's file name inside the temp dir, and output_dir and
        // output_file name the same location.
        options.put("output",getTempDir()+"/"+FileUtil.getFileName(inputfile));
        options.put("output_dir",getTempDir());
        options.put("output_file",FileUtil.getFileName(inputfile));
        options.put("upload_dir",ConfigDB.getUploadDir(getUser()));
        options.put("input_dir",ConfigDB.getPoolDir());
        options.put("view_dir",ConfigDB.getLayersDir());
        options.put("user",getUser());
        IServerUser u=UserDB.getUser(getUser());
        if(u!=null){
            if(u.getPrefix()!=null){
                options.put("prefix",u.getPrefix());
            }else{
                options.put("prefix","");
            }
        }else{
            // prefix is an empty string for an unknown user or one without a prefix, so the key is
            // always present.
            options.put("prefix","");
        }
    }

    private int executeMain(){
        options.put("script",sopt.get("script"));
        int status=ICSServerDB.executeFirstService(this,getUser(),options);
        // Only after success and only if the script removed the input file does the temp dir get
        // scanned.
        if(status==0 && !FileUtil.fileExists(getTempDir()+"/"+inputfile)){
            //input file no longer exists: take the first temp file with the format's extension
            File f=new File(getTempDir());
            String files[]=f.list();
            for(int i=0;i<files.length;i++){
                // The first listed file whose extension equals the format becomes the new input,
                // e.g. format itf with a.itf present makes inputfile a.itf. File.list gives no
                // fixed order, and with no match inputfile stays unchanged.
                if(FileUtil.getExtension(files[i]).equals(format)){
                    inputfile=files[i];
                    break;
                }
            }
        }
        // Only a failure of this main stage triggers the email; pre- and post-upload failures do
        // not.
        if(status!=0){
            email();
        }
        return status;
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
        return ICSServerDB.executeService(this,FormatDB.getFirstService(formatm),getUser(),options);
    }

    public int execute(){
        int status;
        String copy_log;

        // format and sopt are reloaded because a deserialized job holds only formatm and
        // inputfile.
        format=(String)formatm.get("extension");
        sopt=FormatDB.getFirstServiceOptions(formatm);

        copy_log=(String)sopt.get("copy_log");
        if(copy_log!=null){
            // A copy_log value starting with a backslash is prefixed with the root dir; any other
            // value is used as given.
            if(copy_log.startsWith("\\")){
                setLogCopy(ConfigDB.getRootDir()+copy_log);
            }else{
                setLogCopy(copy_log);
            }
        }

        setOptions();

        status=executePreUpload();
        if(status==0){
            status=executeMain();
        }else{
            Log.error("executePreUpload() terminated with "+status);
        }
        if(status==0){
            status=executePostUpload();
        }else{
            Log.error("executeMain() terminated with "+status);
        }
        if(status==0){
            // inputfile is passed as both file name arguments and may be the name executeMain
            // switched to.
            Loader.formatJob(false,formatm,getUser(),getTempDir(),inputfile,inputfile,getReturnOptions());
        }else{
            Log.error("executePostUpload() terminated with "+status);
        }
        if(status!=0){
            Log.error("formatJob() terminated with "+status);
        }
        return(status);
    }
    public void stop(){
        Log.message("stopping pre_upload job "+getId()+" ...");
        // Running services are stopped before the state is set to 1.
        stopAllServices();
        setState(1);
        Log.message("pre_upload job "+getId()+" stopped.");
    }


// serialization code
    public PreUploadJob(){}
    /**
     * Only the format map and file name are written; format, sopt and options are rebuilt from
     * them in execute.
     */
    public void jobWriteTo(SerialOutputStream o){
        o.write2("format",formatm);
        o.write2("input",inputfile);
    }
    /**
     * Reads name/value pairs until a "}" token or the end of the stream.
     */
    public void jobReadFrom(SerialInputStream i){
        String t;

        while(true){
            t=i.readNextToken();
            if(t==null || t.compareTo("}")==0){
                break;
            }
            if(t.compareTo("format")==0){
                formatm=(Hashtable)i.read();
            }else if(t.compareTo("input")==0){
                inputfile=(String)i.read();
            }
        }
    }
}
