/*
 * Checks that XMLUtils' marshaller writes indented XML and that its unmarshaller calls the
 * Marshallable hooks at the right times. beforeUnmarshal must run before the fields are filled and
 * afterUnmarshal after.
 */
package cz.welrolin.launcher.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class XMLUtilsTest {

	@XmlRootElement
	public static class Bean implements XMLUtils.Marshallable {

		@XmlElement
		public String name;

		/**
		 * The field is private and not annotated, so JAXB's default binding leaves it out of the
		 * XML, and it only records the order of the hook calls.
		 */
		private String calls = "";

		@Override
		public void beforeUnmarshal(Object parent) {
			calls += "before(" + name + ")";
		}

		@Override
		public void afterUnmarshal(Object parent) {
			calls += "after(" + name + ")";
		}
	}

	@Test
	public void unmarshallerCallsTheBeanBeforeAndAfter() throws Exception {
		final Bean bean = new Bean();
		bean.name = "sapi";
		final StringWriter xml = new StringWriter();
		XMLUtils.createMarshaller(Bean.class).marshal(bean, xml);
		// Four-space indentation and newlines are expected around the element.
		assertTrue(xml.toString(), xml.toString().contains("\n    <name>sapi</name>\n"));

		final Bean read = (Bean) XMLUtils.createUnmarshaller(Bean.class).unmarshal(new StringReader(xml.toString()));
		// "before(null)" shows the name was still unset in the first hook, and "after(sapi)" shows
		// it was filled before the second.
		assertEquals("before(null)after(sapi)", read.calls);
	}
}
