package com.garverel.update;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple ClassLoader chargeant toutes les librairies JAR d'un répertoire.
 * Le répertoire est listé et chaque fichier JAR est chargé dans le classloader.
 * Pas de sous-répertoire, pas de possibilité de rechercher un fichier en particulier.
 */
class DirectoryClassLoader extends URLClassLoader
{
    /** 
     * Crée un classloader chargeant tous les JAR d'un répertoire
     * @param directory L'emplacement du répertoire à charger
     */
    public DirectoryClassLoader(File directory)
    {
        super(getJars(directory));
    }
    
    /** 
     * Crée un classloader chargeant tous les JAR d'un répertoire
     * @param directory L'emplacement du répertoire à charger
     * @param parent ClassLoader hérité
     */
    public DirectoryClassLoader(File directory, ClassLoader parent)
    {
        super(getJars(directory), parent);
    }
    
    /** Retourne des URL de tous les jars d'un répertoire */
    private static URL[] getJars(File directory)
    {
        List<URL> urls = new ArrayList<>();
        for (File pathelement: directory.listFiles())
            if (pathelement.getName().endsWith(".jar"))
                try
                {
                    urls.add(pathelement.toURI().toURL());
                }
                catch (MalformedURLException e)
                {
                    throw new RuntimeException(e.getMessage(), e);
                }
        return urls.toArray(new URL[0]);
    }
}
