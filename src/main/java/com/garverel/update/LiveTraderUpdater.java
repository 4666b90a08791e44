package com.garverel.update;

import com.garverel.jnlp.JNLPDescriptor;
import com.garverel.jnlp.JNLPParser;
import com.garverel.jnlp.JNLPResource;
import com.garverel.update.logging.LogConfiguration;
import com.garverel.update.ssl.SocketFactories;
import com.garverel.update.ui.UpdaterFrame;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.SystemUtils;

/** Processus de mise à jour */
public class LiveTraderUpdater
{
    private Logger log = Logger.getLogger(getClass().getName());

    private ResourceBundle bundle = PropertyResourceBundle.getBundle("livetrader-updater", Locale.getDefault(), getClass().getClassLoader());

    /** Epoch timestamp (en secondes) de l'heure d'exécution */
    private int epochExecutedAt = (int)(System.currentTimeMillis()/1000);


    /**
    Lancement de la LiveTrader.
    --noupdate   Ne pas faire de mise à jour des fichiers locaux avant de lancer le programme.
    --no-update
    */
    public static void main(String[] args) {
        long t0 = System.currentTimeMillis();

        // Look And Feel
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Socket certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(SocketFactories.getArianeCertificationAuthoritySocketFactory());

        // Options du lancement de l'updater
        List<String> params = new ArrayList<>(Arrays.asList(args));
        boolean noupdate = params.contains("--noupdate") || params.contains("--no-update");

        LiveTraderUpdater updater = new LiveTraderUpdater();
        updater.init();

        // Téléchargement, copie des exécutables et des librairies
        JNLPDescriptor jnlp = updater.getLocalJNLPDescriptor();
        if (!noupdate)
            jnlp = updater.upgrade();
        updater.log.info("Mise à jour terminée en "+(System.currentTimeMillis()-t0)+" ms");

        // Crée un thread d'installation des dernières versions de fichiers de la machine virtuelle
        final JNLPDescriptor finalJnlp = jnlp;
        Thread thread = new Thread(() -> {
            updater.upgradeRuntime(finalJnlp);
            JavaRuntime.cleanup(new File("jre"));
        }, "Java Runtime Update");
        thread.setDaemon(true);
        thread.start();

        // Démarrage de la GUI
        updater.launch(jnlp);
    }

    /** Configure l'Updater */
    public void init()
    {
        FileUtils.chmod("u+w", "./");
        // Configure la journalisation avant les messages suivants
        LogConfiguration.configure();
        
        log.info("Example Vendor Updater, Copyright (C) "+Calendar.getInstance().get(Calendar.YEAR)+" Example Vendor");
        log.info(System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch"));
        log.info(System.getProperty("java.vm.name")+" "+System.getProperty("java.version"));
        log.info("");
    }

    /** Récupère l'adresse URL des fichiers de données (propriété jnlp.codebase, descripteur JNLP local ou adresse par défaut) */
    private String getCodeBase() {
        if (System.getProperty("jnlp.codebase") != null)
            return System.getProperty("jnlp.codebase");
        JNLPDescriptor jnlp = getLocalJNLPDescriptor();
        if (jnlp != null)
            return jnlp.getCodebase();
        return "https://downloads.example/livetrader/";
    }


    /** Met à jour l'application si nécessaire et retourne le descripteur JNLP local */
    private JNLPDescriptor upgrade() {
        String codebase = getCodeBase();
        log.info("codebase: "+codebase);
        log.info("");
        File file = new File("axialfinance-platform.jnlp");
        boolean update = isUpdateRequired(codebase, file);
        JNLPDescriptor jnlp = null;
        if (file.exists()) {
            try {
                jnlp = new JNLPParser().parse(file);
                jnlp.setCodebase(codebase);
            }
            catch (Exception e) {
                log.log(Level.SEVERE, "Impossible de lire le descripteur JNLP "+file.getName(), e);
                file.delete();
                update = false; // Pas de mise à jour avec un descripteur illisible
            }
        }

        if (update) {
            upgradeExecutables(codebase);
            upgradeLibraries(jnlp);
        }

        return jnlp;
    }

    /**
    Vérifie si une mise à jour est requise.
    Vérifie que le descripteur JNLP est le même que celui installé (date et hash) 
    et, sinon, que la version de Java requise par le nouveau descripteur est compatible. 
    Vérifie aussi qu'il n'y a pas de reprise d'installation après une interruption ou une version incomplète.
    @param codebase La base où rechercher le descripteur JNLP et les ressources de l'application
    @param file Le fichier JNLP
    */
    private boolean isUpdateRequired(String codebase, File file) {
        // Nouvelle version du descripteur disponible pour mise à jour ?
        File temp = new File(file.getParentFile(), file.getName()+".temp");
        URLResource remoteDescriptor = new URLResource(codebase, file.getName(), epochExecutedAt);
        try {
            boolean requiresupdate = remoteDescriptor.isNewer(file) || remoteDescriptor.isContentChanged(file);
            if (requiresupdate) {
                log.info("Nouveau fichier JNLP détecté ("+file.getName()+")");
                remoteDescriptor.update(temp, null);
                JNLPDescriptor jnlp = new JNLPParser().parse(temp);
                jnlp.setCodebase(codebase);
                if (!jnlp.isJavaVersionCompatible()) {
                    log.warning("La version de Java requise par le nouveau descripteur JNLP ("+jnlp.getJavaVersion()+") n'est pas compatible avec la version installée");
                    return false;
                }
                log.info("La compatibilité de la nouvelle version avec le système a été vérifiée");
                FileUtils.replace(temp, file);
                return true;
            }
        }
        catch (Exception e) {
            // TODO: message à l'utilisateur : mise à jour interrompue, réseau ?
            log.log(Level.WARNING, "Impossible de vérifier le descripteur JNLP, mise à jour désactivée", e);
            return false;
        }
        finally {
            temp.delete();
        }

        // Reprise de l'installation précédente après interruption ou nouvelle version se trouvant sur le serveur ?
        JNLPDescriptor jnlp = getLocalJNLPDescriptor();
        if (jnlp != null) {
            jnlp.setCodebase(codebase);
            URLResource mainjar = new URLResource(codebase, jnlp.getMainJar().getHref(), epochExecutedAt);
            try {
                // Echec si une ressource est absente : mise à jour interrompue
                for (JNLPResource resource: jnlp.getResources(true)) {
                    File f = new File(resource.getHref());
                    if (!f.exists()) {
                        log.info("Le fichier "+resource.getHref()+" est absent, reprise de l'installation après interruption");
                        return true;
                    }
                }
                // Le JNLP n'a pas changé et toutes les ressources sont présentes :
                // un jar principal modifié sur le serveur indique une installation à reprendre.
                if (mainjar.isContentChanged(new File(jnlp.getMainJar().getHref()))) {
                    log.info("Nouvelle version de "+jnlp.getMainJar().getHref()+" détectée, reprise de l'installation après interruption");
                    return true;
                }

                log.info("L'application est à jour");
                return false;
            }
            catch (Exception e) {
                // TODO: message à l'utilisateur : mise à jour interrompue, réseau ?
                log.log(Level.WARNING, "Impossible de déterminer si l'application est à jour", e);
                return true;
            }
        }

        return true;
    }

    private void launch(JNLPDescriptor jnlp) {
        try {
            if (jnlp == null) {
                log.info("Lancement de l'application sans mise à jour");
                System.setProperty("jnlp.codebase", "https://downloads.example/livetrader/");
                run("com.garverel.platform.LiveTrader", getDefaultClassloader());
            } else {
                System.setProperty("jnlp.codebase", jnlp.getCodebase());
                run(jnlp.getMainClass(), jnlp.getClassLoader());
            }
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Erreur au lancement de l'application", t);
            StringWriter out = new StringWriter();
            t.printStackTrace(new PrintWriter(out));
            String title = bundle.getString("message.error.launch.title");
            String message = bundle.getString("message.error.launch.body") + "\n\n"
                    + out.toString().replace("\t", "    ");
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
    Met à jour les exécutables et le fichier de lancement.
    Sur Windows, les fichiers EXE sont mis à jour. 
    Sur Mac OS/X, le launcher (JavaApplicationStub et Info.plist) est mis à jour s'il a changé.
    Sur OS Linux/Unix, le script de lancement livetrader.sh est copié.
    @param codebase La base où rechercher les fichiers de lancement
    */
    private void upgradeExecutables(String codebase) {
        try {
            // Windows
            if (SystemUtils.IS_OS_WINDOWS) {
                String[] files = {"livetrader.exe", "livetrader64.exe", "livetrader-test.exe", "livetrader64-test.exe"};
                for (String file: files) {
                    File exefile = new File(file);
                    new URLResource(codebase, exefile.getName(), epochExecutedAt).update(exefile, null);
                }
            }
            // Mac OS/X 
            else if (SystemUtils.IS_OS_MAC_OSX) {
                // Met à jour le launcher macOS.
                File contentsDir = new File("../../"); // Structure du répertoire d'un bundle Mac: *.app/Contents/MacOS
                File macosDir = new File(contentsDir, "MacOS");
                if (macosDir.isDirectory()) {
                    // JavaApplicationStub
                    File stubFile = new File(macosDir, "JavaApplicationStub");
                    URLResource resource = new URLResource(codebase, stubFile.getName(), epochExecutedAt);
                    if (resource.isContentChanged(stubFile)) {
                        log.info("Mise à jour du launcher macOS (Stub)...");
                        resource.update(stubFile, null);
                        FileUtils.chmod("+x", stubFile.getAbsolutePath());
                    }
                    // Info.plist
                    File infoplistFile = new File(contentsDir, "Info.plist");
                    resource = new URLResource(codebase, infoplistFile.getName(), epochExecutedAt);
                    if (resource.isContentChanged(infoplistFile)) {
                        log.info("Mise à jour du launcher macOS (Info.plist)...");
                        resource.update(infoplistFile, null);
                    }
                }
            }
            // Linux / Unix 
            else if (SystemUtils.IS_OS_UNIX) {
                File shfile = new File("livetrader.sh");
                new URLResource(codebase, shfile.getName(), epochExecutedAt).update(shfile, null);
            }
        }
        catch (IOException e) {
            log.log(Level.WARNING, "Une erreur est survenue pendant le téléchargement du fichier de lancement", e);
        }
    }

    /**
     * Met à jour les librairies en affichant une fenêtre de progression.
     */
    private boolean upgradeLibraries(JNLPDescriptor jnlp) {
        if (jnlp == null)
            return true;

        log.info("Mise à jour détectée, vérification des "+jnlp.getResources().size()+" ressources de l'application...");
        ResourcesUpdater resourcesUpdater = new ResourcesUpdater(new File("."));
        for (JNLPResource resource: jnlp.getResources())
            resourcesUpdater.addResource(new URLResource(jnlp.getCodebase(), resource.getHref(), epochExecutedAt));
        if (!resourcesUpdater.hasUpdates())
            return false;

        UpdaterFrame frame = new UpdaterFrame(true, "fortuneo2016", bundle);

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

    /**
    Met à jour la version du JRE installé.
    L'emplacement du fichier est déterminé dans le descripteur JNLP décrivant la version à installer.
    @param jnlp Le descripteur JNLP
    */
    private void upgradeRuntime(JNLPDescriptor jnlp)
    {
        // N'effectue la mise à jour que sous Windows ou Mac
        if (!SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_MAC)
            return;

        JNLPResource runtime = jnlp == null ? null : jnlp.getJavaRuntime();
        if (runtime != null && runtime.getHref() != null)
            JavaRuntime.install(runtime.getHref(), new File("jre"));
        else
            log.info("Package d'installation du JRE non spécifié dans le fichier JNLP pour ce système");
    }

    /** Récupère le descripteur JNLP actuellement installé. */
    private JNLPDescriptor getLocalJNLPDescriptor()
    {
        File file = FileUtils.findFile(new File("."), "axialfinance-platform.jnlp");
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

    /** Lance l'application. */
    public void run(String mainclass, ClassLoader loader) throws Exception
    {
        log.info("Lancement de l'application...");
        Thread.currentThread().setContextClassLoader(loader);

        // Push un nouvel Event Queue
        SwingUtilities.invokeAndWait(() -> {
            Thread.currentThread().setContextClassLoader(loader);
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue());
        });

        // Lance la méthode main()
        Class<?> cls = loader.loadClass(mainclass);
        cls.getMethod("main", String[].class).invoke(null, new Object[] { null });
    }

    public ClassLoader getDefaultClassloader() {
        return new DirectoryClassLoader(new File("lib"), Thread.currentThread().getContextClassLoader());
    }
}
