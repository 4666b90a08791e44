package com.garverel.update;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public class JavaRuntime
{
    private static Logger log = Logger.getLogger(JavaRuntime.class.getName());
    
    /**
    Télécharge et installe un package JRE.
    @param url L'adresse à laquelle se trouve le package JRE à télécharger
    @param dest Le répertoire d'installation du JRE
    */
    public static void install(String url, File dest)
    {
        String context = url.substring(0, url.lastIndexOf("/"));
        String filename = url.substring(url.lastIndexOf("/")+1);
        URLResource resource = new URLResource(context, filename, 0);
        String name = filename.substring(0, filename.lastIndexOf("."));

        // Pas de mise à jour si le répertoire existe déjà
        if (new File(dest, name).exists())
        {
            log.info("Le JRE est à jour");
            return;
        }

        // Téléchargement et installation du JRE
        try
        {
            File tmp = File.createTempFile(name+"-", "zip");
            tmp.deleteOnExit();
            
            log.info("Téléchargement du JRE ("+url+") vers "+tmp);
            resource.download(tmp, new DownloadListener() {
                private int count = 1;
                @Override
                public void update(DownloadEvent event) {
                    double avancement = (double)event.getCurrentLength() / event.getTotalLength();
                    if (avancement > count/10D) {
                        count++;
                        log.info("Téléchargement en cours du JRE : "+NumberFormat.getPercentInstance().format(avancement));
                    }
                }
                @Override
                public void error(DownloadEvent event) {
                    log.severe("Echec du téléchargement du JRE");
                }
                @Override
                public void done() {
                    log.info("Téléchargement du JRE terminé");
                }});
            
            File destdir = new File(dest, name+".tmp");
            FileUtils.unzip(tmp.getAbsolutePath(), destdir, true);
            // Renomme le répertoire temporaire, cela permet de vérifier si l'installation est complète (répertoire existant => JRE installé)
            File finaldir = new File(dest, name);
            if (!destdir.renameTo(finaldir))
                throw new IOException("Impossible de renommer "+destdir+" vers "+finaldir);
            
            log.info("Installation du JRE terminée");
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Echec de l'installation du JRE", e);
        }
    }
    
    /** 
    Supprime les anciennes versions de JRE dans un répertoire.
    Chaque JRE est supposé être installé dans un sous-répertoire, et l'emplacement de celui-ci est supposé contenu dans la propriété java.home.
    */
    public static void cleanup(File directory)
    {
        try
        {
            File javaHome = new File(System.getProperty("java.home"));
            boolean embeddedRuntime = javaHome.getCanonicalPath().startsWith(directory.getCanonicalPath());

            // Le JRE doit être un sous-répertoire du répertoire, et les fichiers ne peuvent être effacés s'il ne s'agit pas du JRE embarqué
            if (!directory.exists() || !directory.isDirectory() || !embeddedRuntime)
                return;
            
            // Supprime les JRE non utilisés, plus anciens que le JRE actuel et de la même architecture
            for (File runtime: directory.listFiles(File::isDirectory))
            {
                boolean used = runtime.getCanonicalPath().equals(javaHome.getCanonicalPath());
                boolean obsolete = runtime.lastModified() < javaHome.lastModified();
                boolean sameArchitecture = true;
                if (SystemUtils.IS_OS_WINDOWS)
                {
                    String arch = System.getProperty("sun.arch.data.model").contains("32") ? "x86" : "x64";
                    sameArchitecture = runtime.getCanonicalPath().contains("-windows-"+arch);
                }
                
                log.info("JRE détecté: "+runtime+ "  (utilisé: "+used+", obsolete: "+obsolete+", même arch: "+sameArchitecture+")");
                if (!used && obsolete && sameArchitecture)
                {
                    log.info("Suppression de l'ancien JRE "+runtime);
                    FileUtils.delete(runtime);
                }
            }
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Echec de suppression des anciens JREs", e);
        }
    }
}
