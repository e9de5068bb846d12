/*
 * A plain stand-in for Gradle's launcher, which is not served. With Gradle's own classes it builds
 * the project in a folder, loads its gradle.properties, applies its build.gradle, fires the
 * after-evaluate actions and runs the actions of the named task.
 * Usage: ProjectLauncher <project folder> <task name>
 */
package launcher

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

class ProjectLauncher {
    static void main(String[] args) {
        // Gradle's global services keep threads running, so the launcher ends the JVM itself.
        try {
            run(new File(args[0]), args[1])
            System.exit(0)
        } catch (Throwable e) {
            e.printStackTrace()
            System.exit(1)
        }
    }

    static Project run(File dir, String taskName) {
        Project project = ProjectBuilder.builder().withProjectDir(dir).build()
        def properties = new Properties()
        def propertiesFile = project.file("gradle.properties")
        if (propertiesFile.exists()) {
            propertiesFile.withInputStream { properties.load(it) }
        }
        properties.each { key, value -> project.extensions.extraProperties.set(key, value) }
        project.apply(from: project.file("build.gradle"))
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        def task = project.tasks.getByName(taskName)
        task.actions.each { it.execute(task) }
        project
    }
}
