/*
 * When fixAll is on, initialize walks every collection repository path that the FileRepository
 * reports and passes each one's Media subfolder to checkAndFixFolder. That method looks only at
 * children whose names are all digits. A name longer than the repository's pairLength is mapped to
 * a pair-tree folder through PairTreePathAlgorithm. A shorter name gets an "obj" subfolder if it
 * has none. The plain files of that child are then moved into the target folder, and the child is
 * deleted. The repository field must be set before either method runs, since both read it.
 */
package com.selmevia.orion.editor.repository;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.repository.paths.PairTreePathAlgorithm;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;

public class FileRepositoryFixer {
	private final static Logger logger = Logger.getLogger(FileRepositoryFixer.class);
	/**
	 * Bound from the repositoryFixer.fixAll property, which defaults to false, so initialize does
	 * nothing unless the property is set.
	 */
	@Value("${repositoryFixer.fixAll:false}")
	private boolean fixAll;
	private FileRepository repository;
	
	public boolean checkAndFixFolder(File srcDir) throws Exception {
		boolean isValid = false;
		
		if(srcDir != null && srcDir.exists() && srcDir.isDirectory()) {
			File[] subDirs = srcDir.listFiles();
			if(subDirs != null && subDirs.length > 0) {
				for(int i=0, n=subDirs.length; i<n; i++) {
					File eachFile = subDirs[i];
					
					String name = eachFile.getName();
					File newFolder = null;
					
					// numeric folders longer than the pair length are moved into a pairtree path,
					// shorter ones get an "obj" subfolder if it does not exist yet
					if(StringUtils.isNumeric(name)) {
						// With pairLength 2, folder "12345" (length 5) takes the pair-tree branch,
						// while "12" or "7" takes the obj branch.
						if(name.length()>repository.pairLength) {
							newFolder = PairTreePathAlgorithm.formatToPath(srcDir.getPath(), repository.pairLength, null, name, true);
						} else {
							// Matches only a directory named exactly "obj". If one already exists,
							// newFolder stays null and nothing in this child is moved.
							File[] objDir = eachFile.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									File thisFile = new File(dir.getPath() + File.separator + name);
									return thisFile.isDirectory() && name.equals("obj");
								}
							});
							if(objDir == null || objDir.length == 0) {
								newFolder = new File(eachFile, "obj");
								newFolder.mkdirs();
							}
						}
					}
					
					if(newFolder != null) {
						// Only regular files are moved, so subdirectories, including a freshly
						// made obj folder, stay where they are.
						File[] internalFilesToBeMoved = eachFile.listFiles(new FilenameFilter() {

							@Override
							public boolean accept(File dir, String name) {
								File thisFile = new File(dir.getPath() + File.separator + name);
								return thisFile.isFile();
							}
						});
						if(internalFilesToBeMoved != null && internalFilesToBeMoved.length > 0) {
							for(int j=0, count=internalFilesToBeMoved.length; j<count; j++) {
								File fileToBeMoved = internalFilesToBeMoved[j];
								fileToBeMoved.renameTo(new File(newFolder, fileToBeMoved.getName()));
							}
							// Reached only when at least one file was moved. File.delete removes a
							// directory only when it is empty, so the child stays if anything is
							// left in it.
							eachFile.delete();
						}
					}
				}
			}
		}
		
		return isValid;
	}
	
	public void initialize() {
		if(isFixAll()) {
			for (Map.Entry<LunaCollectionId, String> repositoryMap : repository.getAllCollectionRepositoryPath().entrySet()) {
				try {
					// A failure in one collection is logged, and the loop goes on to the next
					// collection.
					checkAndFixFolder(new File(repositoryMap.getValue(), Template.entityType.Media.toString()));
				} catch(Exception e) {
					logger.error("Failed indexing collection " + repositoryMap.getKey(), e);
				}
			}
		}
	}

	public boolean isFixAll() {
		return fixAll;
	}

	public void setFixAll(boolean fixAll) {
		this.fixAll = fixAll;
	}
	
	public FileRepository getRepository() {
		return repository;
	}

	public void setRepository(FileRepository repository) {
		this.repository = repository;
	}
}
