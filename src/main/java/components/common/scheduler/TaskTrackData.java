/*
 * Persists a task's last and planned execution times as XML in the task's track directory, and
 * checks whether the planned run was missed. Both load and save build <SimpleName>.xml and
 * <SimpleName>.bak from the task's class name. save can first copy the current file to .bak, and
 * load falls back to that copy when the main file fails to parse. The accessors, load and save
 * share the instance lock, but checkTrack reads plannedExecution without it.
 */
package components.common.scheduler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskTrackData {
	private Date lastExecution = null;
	private Date plannedExecution = null;

	public synchronized Date getLastExecution() {
		return lastExecution;
	}

	public synchronized void setLastExecution(Date lastExecution) {
		this.lastExecution = lastExecution;
	}

	public synchronized Date getPlannedExecution() {
		return plannedExecution;
	}

	public synchronized void setPlannedExecution(Date plannedExecution) {
		this.plannedExecution = plannedExecution;
	}

	public synchronized boolean load(Task task) throws XMLStreamException, IOException {
		String trackDataFile = task.getTrackTaskPath() + "/" + task.getClass().getSimpleName() + ".xml";
		String trackDataFileBak = task.getTrackTaskPath() + "/" + task.getClass().getSimpleName() + ".bak";

		// With no main file, load returns false even if a .bak exists. After a parse failure, a
		// missing .bak rethrows the original exception, and a failing .bak read throws its own.
		if (Files.exists(Paths.get(trackDataFile, ""), LinkOption.NOFOLLOW_LINKS)) {
			try {
				XMLMapper.updateFromXMLFile(trackDataFile, this);
				return true;
			} catch (Exception ex) {
				if (Files.exists(Paths.get(trackDataFileBak, ""), LinkOption.NOFOLLOW_LINKS)) {
					XMLMapper.updateFromXMLFile(trackDataFileBak, this);
					return true;
				} else {
					throw ex;
				}
			}
		}

		return false;
	}

	public synchronized void save(Task task, boolean taskDataBackupSuccess) throws XMLStreamException, IOException {
		String trackDataFile = task.getTrackTaskPath() + "/" + task.getClass().getSimpleName() + ".xml";
		String trackDataFileBak = task.getTrackTaskPath() + "/" + task.getClass().getSimpleName() + ".bak";

		// The copy is skipped when the caller reports a failed data backup, so the .bak keeps the
		// older track data.
		if (taskDataBackupSuccess && FileUtils.exists(trackDataFile)) {
			FileUtils.copy(trackDataFile, trackDataFileBak, true);
		}

		XMLMapper.toXMLFile(this, trackDataFile);
	}

	/*
	 * check the planned execution against a 1 minute window for the current
	 * date; if the current date is beyond that window the execution is
	 * considered delayed
	 */
	public boolean checkTrack(Task task) {
		if (plannedExecution != null) {
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTime(new Date());

			Calendar plannedCal = Calendar.getInstance();
			plannedCal.setTime(plannedExecution);
			// Example: a run planned for 10:00:00 is allowed until 10:01:00, so at 10:01:01 the
			// check returns false. A null plan always passes.
			plannedCal.add(Calendar.MINUTE, 1);

			if (nowCal.after(plannedCal))
				return false;
		}

		return true;
	}
}
