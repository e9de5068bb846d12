/*
 * A plain stand-in for the Android Gradle Plugin (plugin id com.android.application), used by the
 * tests and the example only. It holds just what IntegrationIssueCheckerPlugin calls: the
 * implementation configuration, one <variant>CompileClasspath per variant extending it, and the
 * android extension with compileSdk, defaultConfig.targetSdk, productFlavors and
 * applicationVariants.
 */
package com.android.application

import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project

class AndroidApplicationPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        def implementation = project.configurations.create("implementation")
        def android = project.extensions.create("android", AndroidExtension, project.objects.newInstance(DefaultConfig), project.objects.domainObjectContainer(ProductFlavor))
        // As in the real plugin, variants are made after evaluation, a flavor's targetSdk over
        // defaultConfig's.
        project.afterEvaluate {
            (android.productFlavors ?: [null]).each { flavor ->
                ["debug", "release"].each { buildType ->
                    def name = flavor ? flavor.name + buildType.capitalize() : buildType
                    project.configurations.create("${name}CompileClasspath").extendsFrom(implementation)
                    def targetSdk = flavor?.targetSdk ?: android.defaultConfig.targetSdk
                    android.applicationVariants << [name: name, mergedFlavor: [targetSdkVersion: targetSdk ? [apiLevel: targetSdk] : null]]
                }
            }
        }
    }

    static class AndroidExtension {
        Integer compileSdk
        final DefaultConfig defaultConfig
        final NamedDomainObjectContainer<ProductFlavor> productFlavors
        final List applicationVariants = []

        AndroidExtension(DefaultConfig defaultConfig, NamedDomainObjectContainer<ProductFlavor> productFlavors) {
            this.defaultConfig = defaultConfig
            this.productFlavors = productFlavors
        }

        void defaultConfig(Action<DefaultConfig> action) {
            action.execute(defaultConfig)
        }

        void productFlavors(Action<NamedDomainObjectContainer<ProductFlavor>> action) {
            action.execute(productFlavors)
        }
    }

    static class DefaultConfig {
        Integer targetSdk
    }

    static class ProductFlavor extends DefaultConfig {
        final String name

        ProductFlavor(String name) {
            this.name = name
        }
    }
}
