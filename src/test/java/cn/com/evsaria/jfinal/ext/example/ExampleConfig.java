/*
 * Starts an example JFinal web application on localhost:8080 with an embedded Undertow server that
 * serves files from example/. It registers three plugins against a database whose JDBC URL is read
 * from example/MCubeAppConfig.xml. The plugins are added in this order: database initialisation, a
 * check that app_user and app_notice exist, and model class generation for those two tables into
 * target/generated-models. The other configuration hooks are left empty.
 */
package cn.com.evsaria.jfinal.ext.example;

import cn.com.evsaria.jfinal.ext.plugin.InitDatabasePlugin;
import cn.com.evsaria.jfinal.ext.plugin.ModelGeneraPlugin;
import cn.com.evsaria.jfinal.ext.plugin.TableCheckPlugin;
import cn.com.evsaria.jfinal.ext.util.ConfigKit;

import com.jfinal.config.Constants;
import com.jfinal.config.Handlers;
import com.jfinal.config.Interceptors;
import com.jfinal.config.JFinalConfig;
import com.jfinal.config.Plugins;
import com.jfinal.config.Routes;
import com.jfinal.server.undertow.UndertowServer;
import com.jfinal.template.Engine;

import org.dom4j.DocumentException;
import org.h2.jdbcx.JdbcDataSource;

/**
 * 示例：JFinal通过jfinal-undertow启动，以example/为Web根目录，
 * 在H2（MODE=Oracle，Oracle的替身，见README）上运行三个插件。
 */
public class ExampleConfig extends JFinalConfig {

	public static void main(String[] args) {
		UndertowServer.create(ExampleConfig.class).setHost("localhost").setPort(8080).setDevMode(false)
				.setResourcePath("example").start();
	}

	@Override
	public void configPlugin(Plugins me) {
		JdbcDataSource ds = new JdbcDataSource();
		try {
			// ConfigKit reads the jdbcUrl node under the example section; a parse failure is
			// rethrown unchecked because configPlugin cannot declare DocumentException.
			ds.setURL(new ConfigKit("example/MCubeAppConfig.xml", "example").getNodeValue("jdbcUrl"));
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
		// Added first because JFinal starts plugins in the order they are added, so its SQL
		// scripts can create the tables that are checked and modelled below.
		me.add(new InitDatabasePlugin(ds));
		me.add(new TableCheckPlugin(ds, "app_user", "app_notice"));
		ModelGeneraPlugin modelPlugin = new ModelGeneraPlugin(ds, "cn.com.evsaria.example.model", "app_user", "app_notice");
		modelPlugin.setGeneratDirectory("target/generated-models");
		me.add(modelPlugin);
	}

	@Override
	public void configConstant(Constants me) {
	}

	@Override
	public void configRoute(Routes me) {
	}

	@Override
	public void configEngine(Engine me) {
	}

	@Override
	public void configInterceptor(Interceptors me) {
	}

	@Override
	public void configHandler(Handlers me) {
	}
}
