package com.garverel.update;

import com.garverel.jnlp.JNLPDescriptor;
import com.garverel.jnlp.JNLPParser;
import com.garverel.jnlp.JNLPResource;
import com.garverel.update.ui.UpdaterFrame;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

/** Processus de mise à jour par JNLP */
public class JNLPUpdater
{
    private Logger log = Logger.getLogger(getClass().getName());
    
    private ResourceBundle bundle = PropertyResourceBundle.getBundle("updater", Locale.getDefault(), getClass().getClassLoader());
    
    /** Epoch timestamp (en secondes) de l'heure d'exécution */
    private int epochExecutedAt = (int)(System.currentTimeMillis()/1000);
    
    /**
    Vérifie si une mise à jour est requise.
    Vérifie que le descripteur JNLP est le même que celui installé (date et hash) 
    et, sinon, que la version de Java requise par le nouveau descripteur est compatible. 
    Vérifie aussi qu'il n'y a pas de reprise d'installation après une interruption ou une version incomplète.
    @param codebase La base où rechercher le descripteur JNLP et les ressources de l'application
    @param file Le fichier JNLP
    */
    private boolean isUpdateRequired(String codebase, File file)
    {
        // Nouvelle version du descripteur disponible pour mise à jour ?
        File temp = new File(file.getParentFile(), file.getName()+".temp");
        URLResource remoteDescriptor = new URLResource(codebase, file.getName(), epochExecutedAt);
        try
        {
            boolean requiresupdate = remoteDescriptor.isNewer(file) || remoteDescriptor.isContentChanged(file);
            if (requiresupdate)
            {
                log.info("Nouveau fichier JNLP détecté ("+file.getName()+")");
                remoteDescriptor.update(temp, null);
                JNLPDescriptor jnlp = new JNLPParser().parse(temp);
                jnlp.setCodebase(codebase);
                if (!jnlp.isJavaVersionCompatible())
                {
                    log.warning("La version de Java requise par le nouveau descripteur JNLP ("+jnlp.getJavaVersion()+") n'est pas compatible avec la version installée");
                    return false;
                }
                log.info("La compatibilité de la nouvelle version avec le système a été vérifiée");
                FileUtils.replace(temp, file);
                return true;
            }
        }
        catch (Exception e)
        {
            // TODO: message à l'utilisateur : mise à jour interrompue, réseau ?
            log.log(Level.WARNING, "Impossible de vérifier le descripteur JNLP, mise à jour désactivée", e); 
            return false;
        }
        finally
        {
            temp.delete();
        }

        // Reprise de l'installation précédente après interruption ou nouvelle version se trouvant sur le serveur ?
        JNLPDescriptor jnlp = getLocalJNLPDescriptor();
        if (jnlp != null)
        {
            jnlp.setCodebase(codebase);
            URLResource mainjar = new URLResource(codebase, jnlp.getMainJar().getHref(), epochExecutedAt);
            try
            {
                // Echec si une ressource est absente : mise à jour interrompue
                for (JNLPResource resource: jnlp.getResources(true))
                {
                    File f = new File(resource.getHref());
                    if (!f.exists())
                    {
                        log.info("Le fichier "+resource.getHref()+" est absent, reprise de l'installation après interruption");
                        return true;
                    }
                }
                // Le JNLP n'a pas changé et toutes les ressources sont présentes :
                // un jar principal modifié sur le serveur indique une installation à reprendre.
                if (mainjar.isContentChanged(new File(jnlp.getMainJar().getHref())))
                {
                    log.info("Nouvelle version de "+jnlp.getMainJar().getHref()+" détectée, reprise de l'installation après interruption");
                    return true;
                }
                
                log.info("L'application est à jour");
                return false;
            }
            catch (Exception e)
            {
                // TODO: message à l'utilisateur : mise à jour interrompue, réseau ?
                log.log(Level.WARNING, "Impossible de déterminer si l'application est à jour", e);
                return true;
            }
        }
        
        return true;
    }
    
    /**
    Met à jour la version du JRE installé.
    L'emplacement du fichier est déterminé dans le descripteur JNLP décrivant la version à installer.
    @param jnlp Le descripteur JNLP
    */
    public void upgradeRuntime(JNLPDescriptor jnlp)
    {
        // N'effectue la mise à jour que sous Windows ou Mac
        if (!SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_MAC)
            return;
        
        JNLPResource runtime = jnlp.getJavaRuntime();
        if (runtime != null && runtime.getHref() != null)
            JavaRuntime.install(runtime.getHref(), new File("jre"));
        else
            log.info("Package d'installation du JRE non spécifié dans le fichier JNLP pour ce système");
    }

    /** Récupère le descripteur JNLP actuellement installé. */
    private JNLPDescriptor getLocalJNLPDescriptor()
    {
        File file = FileUtils.findFile(new File("."), "*.jnlp");
        if (file == null || file.length() == 0L)
            return null;
            
        try
        {
            return new JNLPParser().parse(file);
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "Impossible de lire le descripteur JNLP local : "+file, e);
            return null;
        }
    }

    /**
     * Met à jour les librairies en affichant une fenêtre de progression.
     */
    private boolean upgradeLibraries(JNLPDescriptor jnlp)
    {
        if (jnlp == null)
            return true;
        
        log.info("Mise à jour détectée, vérification des "+jnlp.getResources().size()+" ressources de l'application...");
        ResourcesUpdater resourcesUpdater = new ResourcesUpdater(new File("."));
        for (JNLPResource resource: jnlp.getResources())
            resourcesUpdater.addResource(new URLResource(jnlp.getCodebase(), resource.getHref(), epochExecutedAt));
        if (!resourcesUpdater.hasUpdates())
            return false;
        
        URLResource mainjar = new URLResource(jnlp.getCodebase(), jnlp.getMainJar().getHref(), epochExecutedAt);
        boolean upgrade = resourcesUpdater.isUpdated(mainjar);
        UpdaterFrame frame = new UpdaterFrame(!upgrade, "axial", bundle);
        if (upgrade)
        {
            String lang = Locale.getDefault().getLanguage().equals("fr") ? "fr" : "en";
            String version = jnlp.getProperties().getProperty("axial.version");
            // variante d'après le jar principal (lib/axialfinance-VARIANTE.jar), comme Updater.getVariant()
            String variant = new File(mainjar.getPath()).getName().replaceAll("^axialfinance-|\\..*$", "");
            // Récupère les releases notes
            URLResource changelog = new URLResource(jnlp.getCodebase()+"/changes/"+lang+"/"+variant, "changes-"+variant+"-"+version+".txt", epochExecutedAt);
            String message = "";
            try 
            {
                message = changelog.getContent();
            }
            catch (IOException e) 
            {
                log.log(Level.WARNING, "Impossible d'obtenir les notes de mise à jour", e);
            }
            frame.setMessage("=Axial Finance, "+bundle.getString("message.update")+" "+version+" =\n"+message); 
        }
        
        long totalLength = resourcesUpdater.getUpdateLength();
        log.info("Taille du téléchargement : " + ((int)((totalLength/1024f/1024f)*100))/100f + " M");
        frame.update(new DownloadEvent(null, 0, (int)totalLength, 0));
        
        boolean completed = resourcesUpdater.update(frame);
        if (!completed)
            return false; // Mise à jour interrompue
            
        jnlp.cleanup();
        frame.done();
        return true;
    }
}
